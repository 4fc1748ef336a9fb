/*
 * Yields uniformly random longs over the full range, using a lazily created stream iterator.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.LongType

class RandomLongValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, LongType) {
  @transient private lazy val longs = rand.self.longs().iterator()
  override def next: Any = longs.next()
}
