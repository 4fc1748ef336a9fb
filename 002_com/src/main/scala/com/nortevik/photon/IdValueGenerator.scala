package com.nortevik.photon

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.lit

/**
 * Used for generating the "id" column, which contains increasing monotonic long values starting
 * from 0.
 */
class IdValueGenerator extends RandomValueGenerator {
  /**
   * Each instance counts from 0 on its own, and randomFilter never restricts this column.
   */
  private var nextValue = 0L
  override def next: Any = {
    val current = nextValue
    nextValue += 1
    current
  }

  override def randomFilter(c: Column, value: Any): Column = lit(true)
}
