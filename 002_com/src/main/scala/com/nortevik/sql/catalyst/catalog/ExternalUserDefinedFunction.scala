package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.types.DataType

/**
 * A user-defined function whose body does not run in the engine but in an isolated sandbox, which
 * is given the body and returns the results.
 */
trait ExternalUserDefinedFunction extends UserDefinedFunction {

  /** The function's body, as the sandbox takes it. */
  def definition: Array[Byte]

  /** The type of the function's result. */
  def returnType: DataType
}
