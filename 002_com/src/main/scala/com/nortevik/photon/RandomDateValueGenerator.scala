/*
 * Yields random dates as day counts from year 1 through the end of 9999; ints(min, max) excludes
 * MAX_DATE itself.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.types.DateType

import java.time.LocalDate

class RandomDateValueGenerator(rand: Random)
  extends RandomAtomicValueGenerator(rand, DateType) {
  import RandomDateValueGenerator._
  /**
   * Transient and lazy, so the iterator is rebuilt on first use after deserialization.
   */
  @transient private lazy val ints = rand.self.ints(MIN_DATE, MAX_DATE).iterator()
  override def next: Any = ints.next()
}

object RandomDateValueGenerator {
  val MIN_DATE: Int = DateTimeUtils.localDateToDays(LocalDate.of(1, 1, 1))
  val MAX_DATE: Int = DateTimeUtils.localDateToDays(LocalDate.of(9999, 12, 31))
}
