/*
 * Yields random shorts taken from the low sixteen bits of uniformly random ints.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.ShortType

class RandomShortValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, ShortType) {
  @transient private lazy val ints = rand.self.ints().iterator()
  override def next: Any = ints.next().toShort
}
