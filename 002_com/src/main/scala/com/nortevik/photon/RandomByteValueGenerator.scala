/*
 * Yields random bytes taken from the low eight bits of uniformly random ints.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.ByteType

class RandomByteValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, ByteType) {
  @transient private lazy val ints = rand.self.ints().iterator()
  override def next: Any = ints.next().toByte
}
