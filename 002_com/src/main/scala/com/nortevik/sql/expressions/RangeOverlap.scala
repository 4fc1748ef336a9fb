package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, Predicate}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback

/**
 * The condition of a binned range-overlap join: [`range1Start`, `range1End`) and
 * [`range2Start`, `range2End`) overlap, and `child`, the bin the rows were joined on, is the bin
 * where the overlap starts, so that two ranges sharing several bins match once. Null when any
 * input is null.
 */
case class RangeOverlap(
    child: Expression,
    range1Start: Expression,
    range1End: Expression,
    range2Start: Expression,
    range2End: Expression,
    binSize: Double) extends Predicate with CodegenFallback {

  override def children: Seq[Expression] =
    Seq(child, range1Start, range1End, range2Start, range2End)

  override def nullable: Boolean = children.exists(_.nullable)

  override def eval(input: InternalRow): Any = {
    val values = children.map(_.eval(input))
    if (values.contains(null)) {
      null
    } else {
      val Seq(bin, start1, end1, start2, end2) = values.map(RangeJoinBin.toBigDecimal)
      val overlapStart = start1.max(start2)
      start1.compareTo(end2) < 0 && start2.compareTo(end1) < 0 &&
        bin.longValue() == RangeJoinBin.binOf(overlapStart, java.math.BigDecimal.valueOf(binSize))
    }
  }

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): RangeOverlap =
    copy(child = newChildren(0), range1Start = newChildren(1), range1End = newChildren(2),
      range2Start = newChildren(3), range2End = newChildren(4))
}
