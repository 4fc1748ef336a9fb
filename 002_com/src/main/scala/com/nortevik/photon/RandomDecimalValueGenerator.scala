/*
 * Yields random signed decimals of the given precision and scale.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.types.{Decimal, DecimalType}

class RandomDecimalValueGenerator(rand: Random, decimalType: DecimalType)
  extends RandomAtomicValueGenerator(rand, decimalType) {

  /**
   * This is the number of bits that fits in precision digits: precision 10 gives 33 bits, so the
   * unscaled value stays below 2^33, which is under 10^10.
   */
  private val maxNumBits = (Math.log(10) / Math.log(2) * decimalType.precision).toInt
  override def next: Any = {
    val unscaledPositive = BigInt(maxNumBits, rand)
    val unscaledSigned =
      if (rand.nextBoolean()) unscaledPositive
      else -unscaledPositive

    Decimal(BigDecimal(unscaledSigned, decimalType.scale),
      decimalType.precision, decimalType.scale)
  }
}
