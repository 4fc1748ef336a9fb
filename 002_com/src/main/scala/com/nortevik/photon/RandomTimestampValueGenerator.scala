/*
 * Yields random timestamps as microseconds from the start of year 1 to the end of 9999.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.types.TimestampType

import java.time.LocalDateTime

class RandomTimestampValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, TimestampType) {
  import RandomTimestampValueGenerator._
  /**
   * The upper bound is exclusive, so MAX_TIMESTAMP itself is never produced; the iterator is
   * rebuilt lazily after deserialization.
   */
  @transient private lazy val longs = rand.self.longs(MIN_TIMESTAMP, MAX_TIMESTAMP).iterator()
  override def next: Any = longs.next()
}

object RandomTimestampValueGenerator {
  val MIN_TIMESTAMP: Long = DateTimeUtils.localDateTimeToMicros(
    LocalDateTime.of(1, 1, 1, 0, 0, 0, 0)
  )
  val MAX_TIMESTAMP: Long = DateTimeUtils.localDateTimeToMicros(
    LocalDateTime.of(9999, 12, 31, 23, 59, 59, 999999000)
  )
}
