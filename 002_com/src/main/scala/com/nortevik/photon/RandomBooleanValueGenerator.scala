/*
 * Yields uniformly random booleans, with filters from the shared comparison set.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.BooleanType

class RandomBooleanValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, BooleanType) {
  override def next: Any = rand.nextBoolean()
}
