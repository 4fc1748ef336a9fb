package com.nortevik.photon

import org.apache.spark.sql.types.{DataType, Decimal, DecimalType}

object DecimalUtils {
  /**
   * Given a precision corresponding to a decimal type, this method determines the number of bytes
   * needed to compactly store an unscaled value of that precision according to Photon's decimal
   * storage format.
   */
  def bytesForDecimalPrecision(precision: Int): Int = {
    // Boundaries are inclusive: precision 9 gives 4 bytes, 10 gives 8, 18 gives 8, 19 gives 16.
    if (precision <= Decimal.MAX_INT_DIGITS) {
      4
    } else if (precision <= Decimal.MAX_LONG_DIGITS) {
      8
    } else {
      16
    }
  }
}

/**
 * Returns the DecimalType if it is stored as a 4-byte ("32-bit") decimal, otherwise returns None;
 * precision in the range of 1-9 can fit in an int.
 */
object Decimal4Type {
  def unapply(dt: DataType): Option[(DecimalType)] = dt match {
    case dt: DecimalType if dt.precision <= Decimal.MAX_INT_DIGITS =>
      Some(dt)
    case _ => None
  }
}

/**
 * Returns the DecimalType if it is stored as an 8-byte ("64-bit") decimal, otherwise returns None;
 * precision in the range of 10-18 can fit in a long.
 */
object Decimal8Type {
  def unapply(dt: DataType): Option[(DecimalType)] = dt match {
    // Decimal4Type, Decimal8Type and Decimal16Type split precisions at the same two limits as
    // bytesForDecimalPrecision; all four must change together.
    case dt: DecimalType
      if dt.precision > Decimal.MAX_INT_DIGITS && dt.precision <= Decimal.MAX_LONG_DIGITS => Some(dt)
    case _ => None
  }
}

/**
 * Returns the DecimalType if it is stored as a 16-byte ("128-bit") decimal, otherwise returns
 * None; used for precision above 18.
 */
object Decimal16Type {
  def unapply(dt: DataType): Option[(DecimalType)] = dt match {
    case dt: DecimalType if dt.precision > Decimal.MAX_LONG_DIGITS =>
      Some(dt)
    case _ => None
  }
}
