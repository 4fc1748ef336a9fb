/*
 * Yields rows of a random long and a random alphanumeric string, matching MyTypeUDT's internal
 * struct layout; both nested generators share rand, and filters are always true.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.functions.lit

class RandomMyTypeUDTValueGenerator(
    rand: Random) extends RandomValueGenerator {

  val longValueGenerator = new RandomLongValueGenerator(rand)
  val stringValueGenerator = new RandomStringValueGenerator(rand)

  override def next: Any = InternalRow(
    longValueGenerator.next, stringValueGenerator.next
  )

  override def randomFilter(c: Column, value: Any): Column = lit(true)
}
