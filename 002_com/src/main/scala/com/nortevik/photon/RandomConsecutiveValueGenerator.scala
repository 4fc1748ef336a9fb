/*
 * Emits consecutive values counting up from a random long, converted to the column type; filters
 * delegate to the base generator, using the value at a fresh random index.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.types._

class RandomConsecutiveValueGenerator(
    rand: Random,
    base: RandomValueGenerator,
    dataType: DataType) extends RandomValueGenerator {

  private var index = rand.nextLong()

  override def next: Any = {
    index += 1
    getValue(index)
  }
  override def randomFilter(c: Column, value: Any): Column = {
    base.randomFilter(c, getValue(rand.nextLong()))
  }

  /**
   * Narrow types wrap, so 128 becomes byte -128; dates and timestamps fall in [min, max) through a
   * non-negative floorMod; other types raise a MatchError.
   */
  private def getValue(index: Long): Any = dataType match {
    case ByteType => index.toByte
    case ShortType => index.toShort
    case IntegerType => index.toInt
    case LongType => index
    case DateType => (RandomDateValueGenerator.MIN_DATE +
      Math.floorMod(index,
        (RandomDateValueGenerator.MAX_DATE - RandomDateValueGenerator.MIN_DATE).toLong)).toInt
    case TimestampType => RandomTimestampValueGenerator.MIN_TIMESTAMP +
      Math.floorMod(index, (RandomTimestampValueGenerator.MAX_TIMESTAMP -
        RandomTimestampValueGenerator.MIN_TIMESTAMP).toLong)
  }
}
