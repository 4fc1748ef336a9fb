package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_RUNTIME_FILTER_INJECTION
import com.nortevik.sql.expressions.BlockBloomFilterMightContain
import com.nortevik.sql.optimizer.{DatabricksEdgeRule, DynamicFilterPropagation}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.optimizer.{BooleanSimplification, InjectRuntimeFilterEdge => InjectRuntimeFilter, JoinSelectionHelper}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.trees.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePattern.{FILTER, TRUE_OR_FALSE_LITERAL}
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.types.BooleanType

/**
 * Injects bloom filters in an AQE context.
 *
 * In this rule, we first inject bloom filters (by invoking
 * [[InjectRuntimeFilter]]), propagate them, and then push down them by using
 * [[PredicatePushdownExecutor.execute]]. Then, we check whether these bloom
 * filters meet the required criteria (see description on
 * [[AQEOptimizeRuntimeFilters.isBloomFilterOverLeaf]] and
 * [[AQEOptimizeRuntimeFilters.removeAdaptiveBloomFiltersNotUnderShuffle]]).
 * If they don't, then we drop them.
 */
object AQEOptimizeRuntimeFilters extends DatabricksEdgeRule[LogicalPlan]
  with JoinSelectionHelper {

  override def isEnabled: Boolean = conf.getConf(ADAPTIVE_RUNTIME_FILTER_INJECTION)

  /**
   * Returns true if `plan` doesn't have any bloom filters above other non-leaf nodes.
   */
  private def isBloomFilterOverLeaf(plan: LogicalPlan): Boolean = {
    val filters = plan.collect { case f: Filter => f }
    filters.forall {
      case Filter(cond, child) if cond.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) =>
        child.isInstanceOf[LeafNode]
      case _ => true
    }
  }

  /**
   * Removes the given adaptive bloom filters which are not under a shuffle.
   */
  private def removeAdaptiveBloomFiltersNotUnderShuffle(
      plan: LogicalPlan,
      adaptiveBloomFilters: Set[Filter]): LogicalPlan = {
    val adaptiveBloomFiltersUnderShuffle = plan.collect {
      case j: Join if j.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) =>
        // A join that cannot be planned as a broadcast hash join is treated as a shuffle join.
        // This seeds the search on both of its sides.
        val isShuffleJoin = !canPlanAsBroadcastHashJoin(j, conf)
        Seq(
          hasShuffleBeforeBloomInternal(j.left, isShuffleJoin),
          hasShuffleBeforeBloomInternal(j.right, isShuffleJoin)
        ).flatten
    }.flatten.toSet
    val adaptiveBloomFiltersNotUnderShuffle =
      adaptiveBloomFilters.diff(adaptiveBloomFiltersUnderShuffle)

    if (adaptiveBloomFiltersNotUnderShuffle.isEmpty) {
      plan
    } else {
      // A removed bloom predicate becomes true, and BooleanSimplification folds it away. For
      // example, "x > 1 AND mightContain" becomes "x > 1", and a bare "mightContain" becomes
      // Filter(true), which the step below drops.
      BooleanSimplification(
        plan.transformWithPruning(_.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN)) {
          case f @ Filter(cond, _) if adaptiveBloomFiltersNotUnderShuffle.contains(f) =>
            val conditionWithoutBloomFilter = cond.transform {
              // Every BlockBloomFilterMightContain in this condition is replaced, not only the new
              // one.
              case _: BlockBloomFilterMightContain => Literal.TrueLiteral
            }
            f.copy(condition = conditionWithoutBloomFilter)
        }
      ).transformWithPruning(_.containsAllPatterns(FILTER, TRUE_OR_FALSE_LITERAL)) {
        case Filter(Literal(true, BooleanType), child) => child
      }
    }
  }

  /**
   * Injection and propagation run first. Pushdown runs only if they changed the plan, and the
   * input plan is returned unchanged when nothing was injected.
   */
  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    val planWithInjectedBloomFilter = new InjectRuntimeFilter(
      AQEBloomFilterInjectionCriteria,
      AQEBlockBloomFilterFactory
    ).apply(plan)
    val planWithPropagatedBloomFilters = new DynamicFilterPropagation(true).apply(
      planWithInjectedBloomFilter)

    if (!plan.fastEquals(planWithPropagatedBloomFilters)) {
      val planWithPushdown = PredicatePushdownExecutor.execute(planWithPropagatedBloomFilters)
      // The check covers every bloom filter after pushdown, including ones already in the input. A
      // single filter left above a non-leaf discards the whole rewrite.
      if (!isBloomFilterOverLeaf(planWithPushdown)) plan else {
        // Only filters absent from the input count as new. Seq.diff uses equality, so a new filter
        // equal to an existing one is not treated as new and is never removed.
        val newBloomFilters = planWithPushdown.collect {
          case f @ Filter(cond, _) if cond.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) => f
        }.diff(plan.collect {
          case f @ Filter(cond, _) if cond.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) => f
        }).toSet
        removeAdaptiveBloomFiltersNotUnderShuffle(planWithPushdown, newBloomFilters)
      }
    } else {
      plan
    }
  }

  /**
   * Recursively looks for a bloom filter below `plan` that has a shuffle above it.
   * @param isShuffleJoin Whether a shuffle has been hit above `plan`. It starts as whether
   *                      the join is a shuffle join; an Aggregate or a Window also counts
   *                      as a shuffle.
   * @return Option containing the bloom filter Filter if it is under a shuffle.
   */
  private def hasShuffleBeforeBloomInternal(
      plan: LogicalPlan,
      isShuffleJoin: Boolean): Option[Filter] = {
    // Subtrees with no bloom filter, or with no Window or Aggregate anywhere below, return None.
    // The Window or Aggregate check is skipped when isShuffleJoin is already true.
    if (!plan.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) ||
      (!isShuffleJoin && !plan.containsAnyPattern(TreePattern.WINDOW, TreePattern.AGGREGATE))) {
      return None
    }
    plan match {
      case a: Aggregate => hasShuffleBeforeBloomInternal(a.child, true)
      case w: Window => hasShuffleBeforeBloomInternal(w.child, true)
      // The first bloom Filter found on a chain of unary nodes ends the search. Binary nodes and
      // leaves fall to None.
      case f@Filter(cond, _) if cond.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) && isShuffleJoin
        => Some(f)
      case u: UnaryNode => hasShuffleBeforeBloomInternal(u.child, isShuffleJoin)
      case _ => None
    }
  }
}
