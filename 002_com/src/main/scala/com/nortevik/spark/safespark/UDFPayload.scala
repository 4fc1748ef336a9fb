package com.nortevik.spark.safespark

import org.apache.arrow.vector.types.pojo.Schema

/** How the definition of a UDF payload is written. */
object UDFPayloadFormat extends Enumeration {
  /** Source code of the function's body. */
  val STRING_LITERAL = Value
  /** A pickled Python function. */
  val PYTHON_PICKLED = Value
}

/** How the sandbox calls the function of a UDF payload. */
object UDFPayloadExecutionType extends Enumeration {
  /** Once per row. */
  val SCALAR = Value
  /** Once per batch, on pandas series. */
  val PANDAS_SCALAR = Value
  /** On an iterator of batches, as pandas series. */
  val PANDAS_SCALAR_ITERATOR = Value
}

/**
 * What the sandbox runs: the function's definition and how to call it, the Arrow schema of its
 * results, and the sandbox's user id, mounted paths and environment activation script.
 */
case class UDFPayload(
    name: String,
    definition: String,
    format: UDFPayloadFormat.Value,
    executionType: UDFPayloadExecutionType.Value,
    outputSchema: Schema,
    mounts: Seq[String],
    environmentActivationScript: Option[String],
    uid: Option[Int])
