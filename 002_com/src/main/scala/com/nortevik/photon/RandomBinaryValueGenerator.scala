/*
 * Yields byte arrays of 0 to 99 bytes, each byte taken from the low eight bits of a random int.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.BinaryType

class RandomBinaryValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, BinaryType) {
  @transient private lazy val ints = rand.self.ints().iterator()
  private val MAX_BINARY_LENGTH = 100
  override def next: Any = {
    val length = rand.nextInt(MAX_BINARY_LENGTH)
    Array.fill[Byte](length) {
      ints.next().toByte
    }
  }
}
