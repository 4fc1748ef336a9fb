package com.nortevik.spark.safespark

/** Where an error of an isolated UDF came from. */
object ErrorOrigin extends Enumeration {
  /** The UDF's own code failed. */
  val USERCODE = Value
  /** The sandbox failed. */
  val SYSTEM = Value
}

/**
 * An error of the sandbox or of the UDF it runs, with the stack trace of the UDF's code when it
 * came from there.
 */
class UDFException(
    message: String,
    val errorOrigin: ErrorOrigin.Value,
    val stackTrace: Option[Seq[String]] = None,
    cause: Throwable = null) extends Exception(message, cause)
