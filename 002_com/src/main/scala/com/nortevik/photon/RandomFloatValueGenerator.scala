/*
 * Yields floats from random 32-bit patterns, including NaNs, infinities and negative zero.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.FloatType

class RandomFloatValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, FloatType) {
  override def next: Any = java.lang.Float.intBitsToFloat(rand.nextInt())
}
