package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.AnalysisException

/**
 * Exception indicating that a constraint is ambiguous.
 */
class AmbiguousConstraintException(constraint: String)
  extends AnalysisException("AMBIGUOUS_CONSTRAINT", Map("constraint" -> constraint))
