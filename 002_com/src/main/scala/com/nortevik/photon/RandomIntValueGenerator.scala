/*
 * Yields uniformly random ints over the full range; filters compare against IntegerType literals.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.IntegerType

class RandomIntValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, IntegerType) {
  @transient private lazy val ints = rand.self.ints().iterator()
  override def next: Any = ints.next()
}
