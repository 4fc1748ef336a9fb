/*
 * Yields doubles from random 64-bit patterns, so NaNs, infinities and negative zero occur.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.DoubleType

class RandomDoubleValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, DoubleType) {
  override def next: Any = java.lang.Double.longBitsToDouble(rand.nextLong())
}
