package com.nortevik.spark.util

import org.apache.spark.sql.internal.SQLConf

/**
 * Redacts text before it enters a log or a message: every match of Spark's string redaction
 * pattern (`spark.sql.redaction.string.regex`) is replaced, as Spark does in its plans.
 */
object DatabricksSparkLogRedactor {

  private val REDACTION_REPLACEMENT_TEXT = "*********(redacted)"

  /** Returns `text` with the secrets it holds replaced. */
  def redact(text: String): String = {
    SQLConf.get.stringRedactionPattern match {
      case Some(pattern) if text != null => pattern.replaceAllIn(text, REDACTION_REPLACEMENT_TEXT)
      case _ => text
    }
  }
}
