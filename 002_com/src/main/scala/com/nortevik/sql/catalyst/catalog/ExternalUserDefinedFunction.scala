package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.types.{DataType, StructType}

/**
 * A user-defined function whose body does not run in the engine but in an isolated sandbox, which
 * is given the body and returns the results.
 */
trait ExternalUserDefinedFunction extends UserDefinedFunction {

  /** The function's body, as the sandbox takes it. */
  def definition: Array[Byte]

  /** The type of the function's result. */
  def returnType: DataType

  /** The function's declared parameters. */
  def inputParam: Option[StructType]

  /** The function's body as written, as a catalog keeps it. */
  def codeLiteral: String

  /** The language of the function's body. */
  def language: RoutineLanguage

  /** Whether the function always gives the same result for the same input, if declared. */
  def deterministic: Option[Boolean]

  def properties: Map[String, String]

  def comment: Option[String]
}
