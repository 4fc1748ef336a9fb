package com.nortevik.sql.transaction.tahoe

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

/**
 * The user-defined functions that the table format builds its own queries with.
 */
object DeltaUDF {

  /** A function from a string column to a string column. */
  def stringFromString(f: String => String): UserDefinedFunction = udf(f)
}
