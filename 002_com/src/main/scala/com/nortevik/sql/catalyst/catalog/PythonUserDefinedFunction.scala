package com.nortevik.sql.catalyst.catalog

import java.nio.charset.StandardCharsets

import org.apache.spark.sql.catalyst.FunctionIdentifier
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
