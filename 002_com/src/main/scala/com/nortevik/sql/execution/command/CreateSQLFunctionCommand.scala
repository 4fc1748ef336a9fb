package com.nortevik.sql.execution.command

import com.nortevik.sql.analyzer.SQLScalarFunction
import com.nortevik.sql.catalyst.catalog.{LanguageSQL, SQLFunction, UserDefinedFunction}
import com.nortevik.sql.execution.command.CreateUserDefinedFunctionCommand.{checkParameterNameDuplication, checkParameterNotNull, sqlConfigsToProps}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.managedcatalog.dependency.{CollectDependencies, DependencyList}

import org.apache.spark.sql.{AnalysisExceptionEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.{Resolver, UnresolvedAttribute}
import org.apache.spark.sql.catalyst.catalog.CatalogFunction
import org.apache.spark.sql.catalyst.catalog.SessionCatalogUserDefinedFunctionEdge._
import org.apache.spark.sql.catalyst.expressions.{Alias, Cast, Expression, Literal, ScalarSubquery}
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, LogicalPlan, OneRowRelation}
import org.apache.spark.sql.catalyst.plans.logical.{Project, Range}
import org.apache.spark.sql.types.{DataType, StructType}
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * CREATE [OR REPLACE] [TEMPORARY] FUNCTION [IF NOT EXISTS] name(params) RETURNS type RETURN body:
 * a function written in SQL, whose body is an expression (`exprText`) or a query (`queryText`).
 * A temporary function is registered in the session: a call of it is its body with the arguments
 * (cast to the parameters' types) in place of the parameters. Otherwise the function is created in
 * the catalog with the tables and functions its body depends on. Determinism and SQL data access
 * that are not declared are those of the analyzed body.
 *
 * @param inputParamText the parameter list as written
 * @param returnTypeText the return type (a table schema for a table function) as written
 * @param isDeterministic the declared determinism, if any
 * @param containsSQL the declared SQL data access (true: CONTAINS SQL, false: READS SQL DATA)
 */
case class CreateSQLFunctionCommand(
    name: FunctionIdentifier,
    inputParamText: Option[String],
    returnTypeText: String,
    exprText: Option[String],
    queryText: Option[String],
    comment: Option[String],
    isDeterministic: Option[Boolean],
    containsSQL: Option[Boolean],
    isTableFunc: Boolean,
    isTemp: Boolean,
    ignoreIfExists: Boolean,
    replace: Boolean) extends CreateUserDefinedFunctionCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val parser = sparkSession.sessionState.sqlParser
    val catalog = sparkSession.sessionState.catalog
    val conf = sparkSession.sessionState.conf

    val inputParam = inputParamText.map(UserDefinedFunction.parseTableSchema(_, parser))
    inputParam.foreach { param =>
      checkParameterNotNull(param, inputParamText.get, LanguageSQL)
      checkParameterNameDuplication(param, conf, name)
    }
    val params = inputParam.getOrElse(new StructType())
    val returnType: Either[DataType, StructType] = if (isTableFunc) {
      Right(UserDefinedFunction.parseTableSchema(returnTypeText, parser))
    } else {
      Left(UserDefinedFunction.parseDataType(returnTypeText, parser))
    }

    // The body analyzed with a value of each parameter's type in its place.
    val paramValues = params.map(f => Literal.default(f.dataType))
    val valueOf = substitute(params, paramValues, conf.resolver)
    val body = exprText.map { text =>
      Project(Seq(Alias(parser.parseExpression(text).transform(valueOf)
        .transformUp { case s: ScalarSubquery =>
          s.withNewPlan(s.plan.transformAllExpressions(valueOf))
        }, "result")()),
        OneRowRelation())
    }.getOrElse(parser.parsePlan(queryText.get).transformAllExpressions(valueOf))
    val analyzed = sparkSession.sessionState.executePlan(body).analyzed
    val readsSqlData = analyzed.collectWithSubqueries {
      case l: LogicalPlan if l.children.isEmpty && !l.isInstanceOf[LocalRelation] &&
        !l.isInstanceOf[OneRowRelation] && !l.isInstanceOf[Range] => l
    }.nonEmpty
    val dependencies = catalog match {
      case mcsc: ManagedCatalogSessionCatalog =>
        Some(DependencyList(CollectDependencies.collectDependencies(mcsc, analyzed)))
      case _ => None
    }

    val function = SQLFunction(
      name,
      inputParam,
      returnType,
      exprText,
      queryText,
      comment,
      Some(isDeterministic.getOrElse(analyzed.deterministic)),
      Some(containsSQL.getOrElse(!readsSqlData)),
      isTableFunc,
      sqlConfigsToProps(conf),
      dependencies = dependencies)

    if (isTemp) {
      val resolver = conf.resolver
      if (isTableFunc) {
        val registry = sparkSession.sessionState.tableFunctionRegistry
        if (!replace && registry.functionExists(FunctionIdentifier(name.funcName))) {
          throw AnalysisExceptionEdge(s"Temporary function '${name.funcName}' already exists")
        }
        registry.createOrReplaceTempFunction(name.funcName, (inputs: Seq[Expression]) =>
          parser.parsePlan(queryText.get)
            .transformAllExpressions(substitute(params, inputs, resolver)), "scala_udf")
      } else {
        if (!replace && catalog.isTemporaryFunction(name)) {
          throw AnalysisExceptionEdge(s"Temporary function '${name.funcName}' already exists")
        }
        val dataType = returnType.left.get
        catalog.registerFunction(
          CatalogFunction(name, classOf[SQLFunction].getName, Nil),
          overrideIfExists = true,
          functionBuilder = Some { inputs =>
            val call = exprText.map(parser.parseExpression).getOrElse(
              ScalarSubquery(parser.parsePlan(queryText.get)))
              .transform(substitute(params, inputs, resolver))
              .transformUp { case s: ScalarSubquery =>
                s.withNewPlan(s.plan.transformAllExpressions(substitute(params, inputs, resolver)))
              }
            SQLScalarFunction(function, inputs, Cast(call, dataType))
          })
      }
    } else {
      // As for other functions, a persistent replace drops the existing function first; IF NOT
      // EXISTS and OR REPLACE cannot come together.
      if (replace && catalog.functionExists(name)) {
        assert(!ignoreIfExists)
        catalog.dropFunction(name, ignoreIfExists)
      }
      catalog.createUserDefinedFunction(function, ignoreIfExists)
    }
    // DDL command; no result rows.
    Nil
  }

  /** Puts the arguments, cast to the parameters' types, in place of the parameters. */
  private def substitute(
      params: StructType,
      inputs: Seq[Expression],
      resolver: Resolver): PartialFunction[Expression, Expression] = {
    if (inputs.length != params.length) {
      throw AnalysisExceptionEdge(s"Function ${name.funcName} takes ${params.length} " +
        s"arguments, but ${inputs.length} were given")
    }
    {
      case u: UnresolvedAttribute
          if u.nameParts.length == 1 && params.exists(f => resolver(f.name, u.name)) =>
        val i = params.fields.indexWhere(f => resolver(f.name, u.name))
        Cast(inputs(i), params(i).dataType)
    }
  }
}
