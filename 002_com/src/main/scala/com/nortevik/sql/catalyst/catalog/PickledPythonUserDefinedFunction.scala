package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.expressions.PythonUDF
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * A PySpark UDF run in isolation: its body is the pickled Python function of the UDF, and the
 * UDF's eval type tells how the sandbox calls it.
 */
case class PickledPythonUserDefinedFunction(udf: PythonUDF) extends ExternalUserDefinedFunction {

  override def name: FunctionIdentifier = FunctionIdentifier(udf.name)

  override def definition: Array[Byte] = udf.func.command.toArray

  override def returnType: DataType = udf.dataType

  def evalType: Int = udf.evalType

  /** A PySpark UDF declares no parameters. */
  override def inputParam: Option[StructType] = None

  /** A pickled function has no source text. */
  override def codeLiteral: String = ""

  override def language: RoutineLanguage = LanguagePython

  override def deterministic: Option[Boolean] = Some(udf.udfDeterministic)

  override def properties: Map[String, String] = Map.empty

  override def comment: Option[String] = None
}
