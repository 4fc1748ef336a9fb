/*
 * An analysis error for mismatched foreign key columns. Its secondary constructor builds the
 * message from the FOREIGN_KEY_MISMATCH template.
 */
package com.nortevik.sql.managedcatalog

import org.apache.spark.{SparkThrowableHelperEdge => SparkThrowableHelper}
import org.apache.spark.sql.AnalysisException

class ForeignKeyColumnsMismatchedException(
  override val message: String,
  override val cause: Option[Throwable] = None)
  extends AnalysisException(message, cause = cause) {
  /**
   * Passes both column strings as the template's named parameters, and leaves the cause as None.
   */
  def this(parentColumns: String, childColumns: String) = {
    this(SparkThrowableHelper.getMessage(
      "FOREIGN_KEY_MISMATCH",
      Map( "parentColumns" -> parentColumns, "childColumns" -> childColumns)
    ))
  }
}
