/*
 * Produces only nulls, and its filters are always true, so they keep every row.
 */
package com.nortevik.photon

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.lit

class AllNullRandomValueGenerator() extends RandomValueGenerator {
  override def next: Any = null
  override def randomFilter(c: Column, value: Any): Column = lit(true)
}
