package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{Expression, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.types._

/**
 * Maps a value of an integral, date or timestamp type to a long whose unsigned order is the
 * value's order: the value as a long with its sign bit flipped. Range Bloom filters keep their
 * key range in this domain.
 */
case class NormalizeToUnsignedLong(child: Expression) extends UnaryExpression {

  override def dataType: DataType = LongType

  override def prettyName: String = "normalize_to_unsigned_long"

  override protected def nullSafeEval(input: Any): Any =
    NormalizeToUnsignedLong.toLong(input) ^ Long.MinValue

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode =
    defineCodeGen(ctx, ev, c => s"((long) $c) ^ ${Long.MinValue}L")

  override protected def withNewChildInternal(newChild: Expression): NormalizeToUnsignedLong =
    copy(child = newChild)
}

object NormalizeToUnsignedLong {

  /** The types whose values can be normalized. */
  val supportDataTypes: Set[DataType] =
    Set(ByteType, ShortType, IntegerType, LongType, DateType, TimestampType, TimestampNTZType)

  private def toLong(value: Any): Long = value match {
    case b: Byte => b.toLong
    case s: Short => s.toLong
    case i: Int => i.toLong
    case l: Long => l
  }
}
