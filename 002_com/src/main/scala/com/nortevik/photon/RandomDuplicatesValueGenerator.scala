/*
 * Draws a pool of 1 to 100 values from the base generator at construction, then returns uniformly
 * chosen pool members; filters are delegated to the base generator.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column

class RandomDuplicatesValueGenerator(
    rand: Random,
    base: RandomValueGenerator) extends RandomValueGenerator {

  private val MAX_NUM_DISTINCT_VALUES = 100
  private val numDuplicatedValues = 1 + rand.nextInt(MAX_NUM_DISTINCT_VALUES)
  private val duplicatedValues = Array.fill(numDuplicatedValues) {
    base.next
  }
  override def next: Any = duplicatedValues(rand.nextInt(duplicatedValues.length))

  override def randomFilter(c: Column, value: Any): Column = {
    base.randomFilter(c, value)
  }
}
