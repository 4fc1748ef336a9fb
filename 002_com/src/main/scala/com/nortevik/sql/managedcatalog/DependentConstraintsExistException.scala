package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.AnalysisException

/**
 * Thrown when a constraint to be dropped cannot be dropped because
 * dependent constraints still exist.
 */
class DependentConstraintsExistException(
  override val message: String,
  override val cause: Option[Throwable] = None)
  extends AnalysisException(message, cause = cause)
