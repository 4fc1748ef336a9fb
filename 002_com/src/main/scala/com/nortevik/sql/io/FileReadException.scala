package com.nortevik.sql.io

import com.nortevik.spark.util.DatabricksSparkLogRedactor
import org.apache.spark.sql.execution.QueryExecutionException

case class FileReadException(
    filePath: String,
    hint: Option[String],
    cause: Throwable)
  extends QueryExecutionException(FileReadException.constructMessage(filePath, hint), cause)

object FileReadException {

  val messagePrefix = "Error while reading file "

  /**
   * Construct a file read exception where the hint is optional.
   */
  def fileReadError(filePath: String, hintOrNull: String, cause: Throwable): FileReadException = {
    FileReadException(
      filePath,
      Option(hintOrNull),
      cause)
  }

  // Constructs the final exception message based on the parameters specified.
  def constructMessage(filePath: String, hint: Option[String]): String = {
    // The path is redacted before it enters the message, so the exception text never holds the raw
    // path.
    val redactedPath = DatabricksSparkLogRedactor.redact(filePath)
    val baseMessage = messagePrefix + redactedPath + "."
    // No hint adds nothing; a hint follows the period after a space, e.g. "Error while reading
    // file p. Retry".
    val hintString = hint.map(" " + _).getOrElse("")
    baseMessage + hintString
  }
}
