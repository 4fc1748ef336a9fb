package com.nortevik.photon

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.execution.SparkPlan

import scala.collection.mutable

/**
 * A rule that converts the If conditions that are used as aggregate inputs (directly, or under a
 * single null-intolerant unary expression) to an aggregation filter.
 *
 * COUNT(CASE WHEN a > 10 THEN 1 [ELSE NULL] END)
 *   =>
 * COUNT(1) FILTER (WHERE a > 10)
 *
 * SUM(IF(a > 10, b, NULL))
 *   =>
 * SUM(b) FILTER (WHERE a > 10)
 *
 * AVG(CASE WHEN a > 10 THEN b ELSE NULL END)
 *   =>
 * AVG(b) FILTER (WHERE a > 10)
 *
 * Existing aggregate filters are ANDed with the extracted conditions.
 *
 * This rule will only be applied when Photon is enabled.
 */
object ConvertIfInAggToFilter extends DatabricksEdgeRule[SparkPlan] {
  /**
   * Returns true if "if else null" can be converted to a filter on the aggregate function.
   */
  override def isEnabled: Boolean = {
    // Both flags must be on; Photon off disables the rewrite even when the conversion flag is set.
    conf.getConf(DatabricksSQLConf.PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED) &&
      conf.getConf(DatabricksSQLConf.PHOTON_ENABLED)
  }

  /**
   * Matches any expression that are in the form of "if cond then trueVal else null".
   * Returns (cond, trueVal) pairs if it matches.
   */
  object IfCondElseNull {
    def unapply(expr: Expression): Option[(Expression, Expression)] = expr match {
      // A NULL condition makes If return NULL, and a FILTER also drops rows whose condition is
      // NULL, so both forms skip the same rows.
      case i @ If(cond, trueVal, Literal(null, _)) => Some((cond, trueVal))
      // UnscaledValue is null-preserving, so moving it inside the If still yields NULL for the
      // else branch.
      case u @ UnscaledValue(i @ If(cond, trueVal, Literal(null, _))) =>
        // Special handling for UnscaledValue (which may appear in decimal SUM).
        // Swap UnscaledValue(If) to If(UnscaledValue).
        Some((cond, UnscaledValue(trueVal)))
      case _ => None
    }
  }

  /**
   * Matches any supported aggregation that skips NULL values.
   * Returns the [[AggregateFunction]].
   *
   * Aggregate functions that don't skip NULL values are not supported, including
   * - [[First]]. FIRST(x) != FIRST(x) FILTER (WHERE cond). Because the first value is fixed.
   * - [[Last]]. Similar with [[First]].
   * - [[CollectList]]. Similar with [[First]].
   * - [[CollectSet]]. Similar with [[First]].
   * - [[HyperLogLogPlusPlus]].
   */
  object SupportedAggregation {
    def unapply(expr: AggregateFunction): Option[AggregateFunction] = expr match {
      case sum: Sum => Some(sum)
      case count: Count => Some(count)
      case avg: Average => Some(avg)
      case min: Min => Some(min)
      case max: Max => Some(max)
      case corr: Corr => Some(corr)
      case c: CovPopulation => Some(c)
      case c: CovSample => Some(c)
      case _ => None
    }
  }

  override def rewrite(plan: SparkPlan): SparkPlan = {
    // The rewritten functions by the result id of their aggregate, beside the ones they replace.
    val newFuncs = mutable.Map.empty[ExprId, (AggregateFunction, AggregateFunction)]
    val rewritten = plan.transformAllExpressions {
      // The literal false excludes DISTINCT aggregates; only Partial and Complete modes are
      // rewritten.
      case ae @ AggregateExpression(
          SupportedAggregation(af), mode @ (Partial | Complete), false, filter, resultIds)
        // Only rewrite for Partial and Complete modes of non-distinct aggregates.
      =>
        val ifConditions = mutable.Buffer.empty[Expression]
        // Seeding with the existing filter makes the result AND it with the extracted conditions.
        ifConditions ++= filter

        val newFunc = af.mapChildren {
          // Only direct children, or children under one unary wrapper, are examined; deeper Ifs
          // stay as they are.
          case IfCondElseNull(filterCond, aggInput) =>
            // Rewrite if(cond, trueVal, null)
            ifConditions += filterCond
            aggInput

          // A null-intolerant unary returns NULL on NULL input, so unary(if(c, x, null)) equals
          // if(c, unary(x), null).
          case other: UnaryExpression with NullIntolerant =>
            other.child match {
              case IfCondElseNull(filterCond, aggInput) =>
                // Rewrite unary(if(cond, trueVal, null)) where unary is null intolerant
                ifConditions += filterCond
                other.mapChildren(_ => aggInput)
              case _ => other
            }
          case other => other
        }
        // ifConditions should be all the conditions in the CASE and IF that can be converted to
        // agg filter, ANDed with the existing agg filter.
        val newFilter: Option[Expression] = ifConditions.reduceOption(And)
        val newAggExpr = AggregateExpression(newFunc.asInstanceOf[AggregateFunction], mode, isDistinct = false, newFilter, resultIds)
        if (newFunc ne af) newFuncs(resultIds) = (af, newAggExpr.aggregateFunction)
        newAggExpr
    }
    // A rebuilt function has new buffer attributes: the aggregates' results that name the old
    // ones, and the later steps of the same aggregate (by its result id), take the new ones.
    val newBufferAttrs = AttributeMap(newFuncs.values.toSeq.flatMap { case (af, newFunc) =>
      (af.aggBufferAttributes ++ af.inputAggBufferAttributes).zip(
        newFunc.aggBufferAttributes ++ newFunc.inputAggBufferAttributes)
    })
    rewritten.transformAllExpressions {
      case ae: AggregateExpression if newFuncs.contains(ae.resultId) =>
        ae.copy(aggregateFunction = newFuncs(ae.resultId)._2)
      case a: Attribute if newBufferAttrs.contains(a) => newBufferAttrs(a)
    }
  }
}
