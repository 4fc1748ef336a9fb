package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, Generator, ImplicitCastInputTypes}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{LongType, StructType}
import org.apache.spark.sql.types.AbstractDataTypeEdge.AbstractDataType

/**
 * The generator of a binned range join: one row per bin from `startBin` to `endBin`, both
 * included, so that a range meets every point and range that falls in one of its bins. A row whose
 * bounds are null gives no bins.
 */
case class RangeJoinBinGenerator(startBin: Expression, endBin: Expression)
  extends Generator with ImplicitCastInputTypes with CodegenFallback {

  override def children: Seq[Expression] = Seq(startBin, endBin)

  override def inputTypes: Seq[AbstractDataType] = Seq(LongType, LongType)

  override def elementSchema: StructType = new StructType().add("bin", LongType, nullable = false)

  override def eval(input: InternalRow): TraversableOnce[InternalRow] = {
    val start = startBin.eval(input)
    val end = endBin.eval(input)
    if (start == null || end == null) {
      Nil
    } else {
      (start.asInstanceOf[Long] to end.asInstanceOf[Long]).iterator.map(bin => InternalRow(bin))
    }
  }

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): RangeJoinBinGenerator =
    copy(startBin = newChildren(0), endBin = newChildren(1))
}
