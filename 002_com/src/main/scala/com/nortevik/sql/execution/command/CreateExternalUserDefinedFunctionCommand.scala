package com.nortevik.sql.execution.command

import com.nortevik.spark.util.CloudUtils
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.catalyst.catalog._
import com.nortevik.sql.execution.command.CreateUserDefinedFunctionCommand.{checkParameterNameDuplication, checkParameterNotNull, sqlConfigsToProps}

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.catalog.SessionCatalogUserDefinedFunctionEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StructFieldEdge._
import org.apache.spark.sql.{Row, SparkSession}

case class CreateExternalUserDefinedFunctionCommand(
    name: FunctionIdentifier,
    inputParamText: Option[String],
    returnTypeText: String,
    codeLiteral: String,
    comment: Option[String],
    isDeterministic: Option[Boolean],
    language: RoutineLanguage,
    isTemp: Boolean,
    ignoreIfExists: Boolean,
    replace: Boolean) extends CreateUserDefinedFunctionCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    val parser = sparkSession.sessionState.sqlParser
    val catalog = sparkSession.sessionState.catalog
    val conf = sparkSession.sessionState.conf

    val inputParam = inputParamText.map(UserDefinedFunction.parseTableSchema(_, parser))
    val returnType = UserDefinedFunction.parseDataType(returnTypeText, parser)
    val properties = sqlConfigsToProps(conf)

    // Without parameter text, the not-null, duplicate-name and default checks are all skipped.
    if (inputParam.isDefined) {
      checkParameterNotNull(inputParam.get, inputParamText.get, language)
      checkParameterNameDuplication(inputParam.get, conf, name)
      checkParameterDefault(inputParam.get)
    }
    if (returnTypeText.isEmpty) {
      throw UserDefinedFunctionErrors.explicitReturnTypeRequired(language.name)
    }

    if (language == LanguagePython) {
      // createTimeMs is the current time, so each function records when it was made.
      val function = PythonUserDefinedFunction(
        name,
        inputParam,
        returnType,
        codeLiteral,
        comment,
        isDeterministic,
        properties,
        createTimeMs = System.currentTimeMillis()
      )
      if (isTemp) {
        // dropIfExists = replace, and that's fine because replace and ifNotExists cannot coexist.
        catalog.registerExternalUserDefinedFunction(function, dropIfExists = replace)
      } else {
        // A persistent replace drops the existing function first and then creates it. The two
        // steps are separate, not one atomic replace.
        if (replace && catalog.functionExists(name)) {
          // The function likely exists in the metastore, so we'd like to replace it.
          // Two cases:
          // (1).   No IF NOT EXISTS, replace it directly.
          // (2).   IF NOT EXISTS specified, it's invalid and can't come here; the thrown exception
          //        is to provide a message.
          // We drop the function first and then createUserDefinedFunction.
          assert(!ignoreIfExists)
          catalog.dropFunction(name, ignoreIfExists)
        }
        catalog.createUserDefinedFunction(function, ignoreIfExists)
      }
    } else {
      throw UserDefinedFunctionErrors.unsupportedUserDefinedFunction(language)
    }
    // DDL command; no result rows.
    Nil
  }

  private def checkParameterDefault(param: StructType): Unit = {
    // Any parameter with a default value is rejected for this language.
    if (param.fields.exists(_.getDefault().isDefined)) {
      throw UserDefinedFunctionErrors.parameterDefaultValueForbidden(language.name)
    }
  }
}

object CreateExternalUserDefinedFunctionCommand {
  def apply(
      name: FunctionIdentifier,
      inputParamText: Option[String],
      returnTypeText: String,
      codeLiteral: Option[String],
      comment: Option[String],
      isDeterministic: Option[Boolean],
      language: RoutineLanguage,
      isTemp: Boolean,
      ignoreIfExists: Boolean,
      replace: Boolean): CreateExternalUserDefinedFunctionCommand = {
    // Both asserts are preconditions for the `codeLiteral.get` below and the hard-coded
    // LanguagePython; callers must pass code text and Python only.
    assert(codeLiteral.nonEmpty)
    assert(LanguagePython == language)

    // The feature gate is checked at construction, so a disabled conf fails before any parsing or
    // catalog access. The error varies with whether the active Spark conf is on Azure.
    if (!SQLConf.get.getConf(PYTHON_UDF_SQL_ENABLED)) {
      val activeSparkConf = SparkSession.getActiveSession.map(_.sparkContext.getConf)
      // Error out if user tries to create python UDF when python udf sql is disabled
      throw PythonUserDefinedFunction.getUnsupportedError(SQLConf.get,
        activeSparkConf.isDefined && CloudUtils.isAzure(activeSparkConf.get))
    }
    new CreateExternalUserDefinedFunctionCommand(
      name,
      inputParamText,
      returnTypeText,
      codeLiteral.get,  // get actual code text
      comment,
      isDeterministic,
      LanguagePython,
      isTemp,
      ignoreIfExists,
      replace)
  }
}
