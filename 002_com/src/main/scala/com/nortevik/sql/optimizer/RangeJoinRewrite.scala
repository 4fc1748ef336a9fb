package com.nortevik.sql.optimizer

import com.nortevik.sql.expressions.{PointInRange, RangeJoinBin, RangeJoinBinGenerator,
  RangeOverlap}

import org.apache.spark.sql.catalyst.expressions.{Alias, And, AttributeReference, EqualTo,
  Expression, GreaterThan, GreaterThanOrEqual, Greatest, Least, LessThan, LessThanOrEqual,
  PredicateHelper}
import org.apache.spark.sql.catalyst.plans.Inner
import org.apache.spark.sql.catalyst.plans.logical.{Generate, Join, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.{DataType, DateType, LongType, NumericType, TimestampNTZType,
  TimestampType}

/**
 * Turns an inner join with a range join hint (see
 * [[com.nortevik.sql.analyzer.ResolveRangeJoinHints]]) on either side into an equi-join on bins of
 * the hint's size, when its condition holds a point-in-interval test (`start <= point AND
 * point < end`) or an interval-overlap test (`start1 < end2 AND start2 < end1`) between its sides.
 * A point is joined on its bin; an interval is repeated once for each bin it covers
 * ([[RangeJoinBinGenerator]]). The test becomes [[PointInRange]] or [[RangeOverlap]], which also
 * keep each pair to the one bin where it is met first. Other joins are left as they are.
 */
object RangeJoinRewrite extends Rule[LogicalPlan] with PredicateHelper {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformUp {
    case join @ Join(_, _, Inner, Some(condition), hint) =>
      hint.leftHint.flatMap(_.rangeJoinBinSize)
        .orElse(hint.rightHint.flatMap(_.rangeJoinBinSize))
        .flatMap { binSize =>
          // The predicates compare with the bin size as a double: the bins use the same value.
          val size = java.math.BigDecimal.valueOf(binSize.doubleValue())
          rewritePointInRange(join, splitConjunctivePredicates(condition), size)
            .orElse(rewriteRangeOverlap(join, splitConjunctivePredicates(condition), size))
        }
        .getOrElse(join)
  }

  /** A comparison `low < high` (strict) or `low <= high`, in either direction. */
  private case class Comparison(predicate: Expression, low: Expression, high: Expression,
      strict: Boolean)

  private def comparisons(conjuncts: Seq[Expression]): Seq[Comparison] = conjuncts.collect {
    case p @ LessThan(low, high) => Comparison(p, low, high, strict = true)
    case p @ GreaterThan(high, low) => Comparison(p, low, high, strict = true)
    case p @ LessThanOrEqual(low, high) => Comparison(p, low, high, strict = false)
    case p @ GreaterThanOrEqual(high, low) => Comparison(p, low, high, strict = false)
  }

  private def binnable(dataType: DataType): Boolean = dataType match {
    case _: NumericType | DateType | TimestampType | TimestampNTZType => true
    case _ => false
  }

  /** Whether `e` is a deterministic binnable value of the side `plan` alone. */
  private def of(e: Expression, plan: LogicalPlan): Boolean =
    e.references.nonEmpty && e.references.subsetOf(plan.outputSet) && e.deterministic &&
      binnable(e.dataType)

  private def rewritePointInRange(
      join: Join,
      conjuncts: Seq[Expression],
      binSize: java.math.BigDecimal): Option[LogicalPlan] = {
    val tests = comparisons(conjuncts)
    val found = for {
      lower <- tests if !lower.strict
      upper <- tests if upper.strict && upper.low.semanticEquals(lower.high)
      (pointLeft, pointSide, rangeSide) <-
        Seq((true, join.left, join.right), (false, join.right, join.left))
      if of(lower.high, pointSide) && of(lower.low, rangeSide) && of(upper.high, rangeSide)
    } yield (lower, upper, pointLeft)
    found.headOption.map { case (lower, upper, pointLeft) =>
      val (point, start, end) = (lower.high, lower.low, upper.high)
      val pointBin = Alias(RangeJoinBin(point, binSize), "bin")()
      val (pointSide, rangeSide) =
        if (pointLeft) (join.left, join.right) else (join.right, join.left)
      val binned = Project(pointSide.output :+ pointBin, pointSide)
      val (repeated, rangeBin) =
        bins(rangeSide, RangeJoinBin(start, binSize), RangeJoinBin(end, binSize))
      val test = PointInRange(rangeBin, point, start, end, binSize.doubleValue())
      val (left, right) = if (pointLeft) (binned, repeated) else (repeated, binned)
      rewritten(join, left, right, EqualTo(pointBin.toAttribute, rangeBin), test,
        conjuncts.filterNot(c => (c eq lower.predicate) || (c eq upper.predicate)))
    }
  }

  private def rewriteRangeOverlap(
      join: Join,
      conjuncts: Seq[Expression],
      binSize: java.math.BigDecimal): Option[LogicalPlan] = {
    val tests = comparisons(conjuncts).filter(_.strict)
    // start1 < end2 and start2 < end1, the first range on the left side.
    val found = for {
      first <- tests
      second <- tests if second ne first
      if of(first.low, join.left) && of(first.high, join.right) &&
        of(second.low, join.right) && of(second.high, join.left)
    } yield (first, second)
    found.headOption.map { case (first, second) =>
      val (start1, end2, start2, end1) = (first.low, first.high, second.low, second.high)
      // A range whose start is past its end may still pass the test: bins run from the smaller
      // bound to the greater one.
      def rangeBins(plan: LogicalPlan, start: Expression, end: Expression) = {
        val (startBin, endBin) = (RangeJoinBin(start, binSize), RangeJoinBin(end, binSize))
        bins(plan, Least(Seq(startBin, endBin)), Greatest(Seq(startBin, endBin)))
      }
      val (left, leftBin) = rangeBins(join.left, start1, end1)
      val (right, rightBin) = rangeBins(join.right, start2, end2)
      val test = RangeOverlap(leftBin, start1, end1, start2, end2, binSize.doubleValue())
      rewritten(join, left, right, EqualTo(leftBin, rightBin), test,
        conjuncts.filterNot(c => (c eq first.predicate) || (c eq second.predicate)))
    }
  }

  /** `plan` with a row for each bin from `startBin` to `endBin`, and the bin's attribute. */
  private def bins(
      plan: LogicalPlan,
      startBin: Expression,
      endBin: Expression): (LogicalPlan, AttributeReference) = {
    val bin = AttributeReference("bin", LongType, nullable = false)()
    (Generate(RangeJoinBinGenerator(startBin, endBin), unrequiredChildIndex = Nil, outer = false,
      qualifier = None, generatorOutput = Seq(bin), child = plan), bin)
  }

  /** The join of the binned sides on their bins and the test, with the join's own output. */
  private def rewritten(
      join: Join,
      left: LogicalPlan,
      right: LogicalPlan,
      binsMatch: Expression,
      test: Expression,
      otherConjuncts: Seq[Expression]): LogicalPlan = {
    val condition = (binsMatch +: test +: otherConjuncts).reduce(And)
    Project(join.output, join.copy(left = left, right = right, condition = Some(condition)))
  }
}
