/*
 * Repeats each base value for a run of 1 to 10000 calls before drawing a new one; filters come
 * from the base generator.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column

class RandomRepeatedRunValueGenerator(
    rand: Random,
    base: RandomValueGenerator) extends RandomValueGenerator {

  private val MAX_RUN_LENGTH = 10000
  private var remainingRunLength = 0
  private var currentValue: Any = null

  override def next: Any = {
    // The count is zero at the start, so the first call always opens a run.
    if (remainingRunLength == 0) {
      remainingRunLength = 1 + rand.nextInt(MAX_RUN_LENGTH)
      currentValue = base.next
    }
    remainingRunLength -= 1
    currentValue
  }

  override def randomFilter(c: Column, value: Any): Column = {
    base.randomFilter(c, value)
  }
}
