package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.AnalysisException

/**
 * Thrown when table properties that are not supported for shared tables are
 * found on a shared table.
 */
class UnSupportedPropertiesOnSharedTableException(
    override val message: String,
    override val cause: Option[Throwable] = None)
  extends AnalysisException(message, cause = cause)
