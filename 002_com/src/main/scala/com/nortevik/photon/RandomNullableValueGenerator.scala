/*
 * Returns null 10% of the time and otherwise a base value; a null value yields an isNull filter,
 * while other values yield an isNotNull 10% of the time or else the base filter.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column

class RandomNullableValueGenerator(
    rand: Random,
    base: RandomValueGenerator) extends RandomValueGenerator {

  private val NULL_PROBABILITY = 0.1
  override def next: Any =
    if (rand.nextDouble() < NULL_PROBABILITY) null else base.next

  override def randomFilter(c: Column, value: Any): Column = {
    if (value == null) {
      c.isNull
    } else {
      // 10% of the time, pushdown an isNotNull
      if (rand.nextDouble() < 0.1) c.isNotNull else base.randomFilter(c, value)
    }
  }
}
