package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, Predicate}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback

/**
 * The condition of a binned point-in-range join: `point` lies in [`rangeStart`, `rangeEnd`) and
 * `child`, the bin the rows were joined on, is the point's own bin, so that each match is found in
 * one bin only. Null when any input is null.
 */
case class PointInRange(
    child: Expression,
    point: Expression,
    rangeStart: Expression,
    rangeEnd: Expression,
    binSize: Double) extends Predicate with CodegenFallback {

  override def children: Seq[Expression] = Seq(child, point, rangeStart, rangeEnd)

  override def nullable: Boolean = children.exists(_.nullable)

  override def eval(input: InternalRow): Any = {
    val values = children.map(_.eval(input))
    if (values.contains(null)) {
      null
    } else {
      val Seq(bin, p, start, end) = values.map(RangeJoinBin.toBigDecimal)
      start.compareTo(p) <= 0 && p.compareTo(end) < 0 &&
        bin.longValue() == RangeJoinBin.binOf(p, java.math.BigDecimal.valueOf(binSize))
    }
  }

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): PointInRange =
    copy(child = newChildren(0), point = newChildren(1), rangeStart = newChildren(2),
      rangeEnd = newChildren(3))
}
