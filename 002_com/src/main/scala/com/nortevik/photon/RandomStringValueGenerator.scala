/*
 * Yields strings of 0 to 99 alphanumeric characters, returned as UTF8String, the form Spark stores
 * internally.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.StringType
import org.apache.spark.unsafe.types.UTF8String

class RandomStringValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, StringType) {
  private val MAX_STRING_LENGTH = 100
  override def next: Any = {
    val length = rand.nextInt(MAX_STRING_LENGTH)
    UTF8String.fromString(rand.alphanumeric.take(length).mkString(""))
  }
}
