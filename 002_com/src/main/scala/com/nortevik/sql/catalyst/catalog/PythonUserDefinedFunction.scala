package com.nortevik.sql.catalyst.catalog

import java.nio.charset.StandardCharsets

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.AnalysisExceptionEdge
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * A function created with CREATE FUNCTION ... LANGUAGE PYTHON: its body is the Python code
 * literal, run in isolation over the input parameters.
 */
case class PythonUserDefinedFunction(
    name: FunctionIdentifier,
    inputParam: Option[StructType],
    returnType: DataType,
    codeLiteral: String,
    comment: Option[String],
    deterministic: Option[Boolean],
    properties: Map[String, String],
    owner: Option[String] = None,
    createTimeMs: Long = System.currentTimeMillis()) extends ExternalUserDefinedFunction {

  override def definition: Array[Byte] = codeLiteral.getBytes(StandardCharsets.UTF_8)

  def language: RoutineLanguage = LanguagePython
}

object PythonUserDefinedFunction {

  /** The error of defining a Python function while Python functions in SQL are off. */
  def getUnsupportedError(conf: SQLConf, isAzure: Boolean): Throwable = {
    AnalysisExceptionEdge("Python user-defined functions in SQL are not enabled" +
      (if (isAzure) " in this Azure workspace" else "") +
      s": set ${DatabricksSQLConf.PYTHON_UDF_SQL_ENABLED.key} to true")
  }
}
