package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{Expression, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{DataType, LongType}

/**
 * The bin of a value in a binned range join: the value divided by the bin size, rounded down.
 * Ranges are split into the bins they cover (see [[RangeJoinBinGenerator]]), so that a point or
 * range meets only the ranges that share one of its bins.
 */
case class RangeJoinBin(child: Expression, binSize: java.math.BigDecimal)
  extends UnaryExpression with CodegenFallback {

  override def dataType: DataType = LongType

  override protected def nullSafeEval(value: Any): Any =
    RangeJoinBin.binOf(RangeJoinBin.toBigDecimal(value), binSize)

  override protected def withNewChildInternal(newChild: Expression): RangeJoinBin =
    copy(child = newChild)
}

object RangeJoinBin {

  /** The bin that `value` falls in, for bins of `binSize`. */
  def binOf(value: java.math.BigDecimal, binSize: java.math.BigDecimal): Long =
    value.divide(binSize, 0, java.math.RoundingMode.FLOOR).longValueExact()

  /** A numeric (or date and timestamp) value of a range join as a decimal. */
  def toBigDecimal(value: Any): java.math.BigDecimal = value match {
    case d: org.apache.spark.sql.types.Decimal => d.toJavaBigDecimal
    case d: Double => java.math.BigDecimal.valueOf(d)
    case f: Float => java.math.BigDecimal.valueOf(f.toDouble)
    case n: Number => java.math.BigDecimal.valueOf(n.longValue())
  }
}
