package com.nortevik.photon

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.types._

object PhotonExprCompiler extends PredicateHelper {

  /** Checks whether Photon supports the signature of the Expr. */
  def isExprSupported(expr: Expr): Boolean = {
    val sig = PhotonExprSignature.fromExpr(expr)
    val result = sig.isSupported()
    result
  }

  /**
   * Returns `exprs` unchanged if every Expr in it is supported by Photon. Otherwise returns the
   * unsupported expressions paired with the explain context describing why they aren't supported.
   */
  def tryExprs(
      exprs: Seq[Expr],
      catalystExpression: Expression
  ): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // scalastyle:off nonlocalreturn
    import scala.runtime.{NonLocalReturnControl => NLRC}
    // A fresh object per call makes the key unique to this invocation.
    val key = new Object
    try {
      // An unsupported Expr ends the loop early with a NonLocalReturnControl keyed by `key`.
      exprs.foreach(e => anonfunTryExprs1(key, catalystExpression, e))
      Right(exprs)
    } catch {
      // Identity check on the key, so a NonLocalReturnControl raised by some other non-local
      // return passes through instead of being taken as this result.
      case ex: NLRC if ex.key eq key =>
        ex.value.asInstanceOf[Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]]]
    }
    // scalastyle:on nonlocalreturn
  }

  def unpack(fieldDataType: DataType,
             fieldIndex: Int,
             aggregateFunction: AggregateFunction,
             columnIndex: Int): Expr = {

    // Throws a MatchError if `aggregateFunction` does not match OpaqueAggInfo.
    val OpaqueAggInfo(opaqueAggInfo, _) = aggregateFunction

    val aggUnpackBuilder = Expr
      .newBuilder()
      .setTag(Expr.Tag.AGG_UNPACK)
      .setType(ctx.toProto(fieldDataType))

    aggUnpackBuilder.getAggUnpackBuilder
      .setFieldIdx(fieldIndex)
      .setPartialAggTag(opaqueAggInfo.partialAggTag.getNumber)

    val attrBuilder = Expr
      .newBuilder()
      .setTag(Expr.Tag.ATTRIBUTE_REF)
      .setType(opaqueAggInfo.dataType)

    attrBuilder.getAttributeRefBuilder
      .setNullable(false)
      .setRowBacked(false)
      .setColIdx(columnIndex)

    // The single child reads the packed value from column `columnIndex` as a non-nullable,
    // non-row-backed reference.
    aggUnpackBuilder.addChildren(attrBuilder.build())
    aggUnpackBuilder.build()
  }

  /**
   * Returns true if Photon supports casting between the two types.
   */
  def canCast(from: DataType, to: DataType): Boolean = (from, to) match {
    // Checked first, so a same-type cast is accepted even where a later case would reject it, e.g.
    // a negative-scale decimal to itself.
    case _ if from == to => true

    // Binary type casting is only supported to/from string.
    case (BinaryType, to) => to.isInstanceOf[StringType]
    case (from, BinaryType) => from.isInstanceOf[StringType]

    // DECIMAL casting to negative scale is not supported.
    case (_, d: DecimalType) if d.scale < 0 => false

    // Casts among boolean and the non-decimal numeric types are supported.
    case (
      BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType,
      BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType) =>
      true

    case (s: StructType, StringType) =>
      supportsDataType(s) && s.fields.forall(field => anonfunCanCast1(to, field))

    case (ArrayType(elementType, _), StringType) =>
      supportsDataType(from) && canCast(elementType, to)

    case (MapType(keyType, valueType, _), StringType) =>
      supportsDataType(from) && canCast(keyType, to) && canCast(valueType, to)

    // Nested-to-string casts are handled above; every other nested cast is rejected here, before
    // the generic string and boolean targets.
    case (fromType, _) if isNestedType(fromType) => false
    case (_, toType) if isNestedType(toType) => false

    // Any supported non-nested type casts to string or boolean, e.g. DateType to StringType.
    case (_, StringType) if supportsDataType(from) => true
    case (_, BooleanType) if supportsDataType(from) => true

    case (StringType, DateType) => true
    case (DateType, TimestampType) => true
    case (TimestampType, DateType) => true
    case (StringType | DateType, ByteType | ShortType | IntegerType | LongType | FloatType |
                                                                        DoubleType) => true
    case (
        TimestampType,
        ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType | BooleanType) =>
        true
    case (
        ByteType | ShortType | IntegerType |
        LongType | FloatType | DoubleType | BooleanType | StringType,
        TimestampType) =>
      true

    // Simple DECIMAL casting is supported.
    case (_: DecimalType, _: DecimalType) => true
    case (
      BooleanType | ByteType | ShortType | IntegerType | LongType |
      FloatType | DoubleType | TimestampType | StringType,
      DecimalType()) => true
    case (
      DecimalType(),
      BooleanType | ByteType | ShortType | IntegerType | LongType |
      FloatType | DoubleType | TimestampType | StringType) => true

    case _ => false
  }

  /**
   * Returns true if the cast is aware of timezone.
   */
  def isCastTimeZoneAware(from: DataType, to: DataType): Boolean = (from, to) match {
    // Only these pairs depend on the session time zone.
    case (DateType, TimestampType) => true
    case (TimestampType, DateType) => true
    case (TimestampType, StringType) => true
    case (StringType, TimestampType) => true
    case _ => false
  }
}
