package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.AnalysisException

/**
 * Thrown when primary key columns are nullable.
 */
class PrimaryKeyColumnsNullableException(
  override val message: String,
  override val cause: Option[Throwable] = None)
  extends AnalysisException(message, cause = cause)
