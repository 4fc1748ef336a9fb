package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.execution.adaptive.LogicalQueryStage
import org.apache.spark.sql.catalyst.planning.NodeWithOnlyDeterministicProjectAndFilter
import org.apache.spark.sql.catalyst.trees.{TreePattern, TreePatternEdge}
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * A rule which cancels query stages (if possible) aggressively in order to push down filters.
 */
object CancelQueryStageForBloomFilter extends DatabricksEdgeRule[LogicalPlan] {
  override def isEnabled: Boolean = {
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.CANCEL_STAGES_TO_PUSH_DOWN_BLOOM_FILTERS)
  }

  /**
   * This is read from the active session config on each use, so later changes to the tracing
   * setting are seen.
   */
  private def tracingEnabled: Boolean =
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_BLOOM_FILTERS_TRACING)

  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    // Only look at plans that contain both a bloom filter and a query stage.
    plan.transformDownWithPruning(
      _.containsAllPatterns(
        TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN, TreePattern.LOGICAL_QUERY_STAGE)) {
      // The traversal is top-down, so it continues into the new child. A stage uncovered by a
      // replacement can itself be cancelled.
      case filter @ Filter(cond, child) => child match {
        case NodeWithOnlyDeterministicProjectAndFilter(stage: LogicalQueryStage)
            if cond.containsPattern(TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN) &&
            AdaptiveCancelShuffleHelper.canCancelShuffle(stage) &&
            (Utils.isTesting ||
              AdaptiveCancelShuffleHelper.cancellingShuffleIsBeneficialForDynamicFilters(
                stage, conf)) =>
          // We replace the stage by its logical child.
          val newChild = child.transformDownWithPruning(
            _.containsPattern(TreePattern.LOGICAL_QUERY_STAGE)) {
            // Reference equality replaces only the matched stage instance, not other stages equal
            // to it.
            case s: LogicalQueryStage if stage eq s => stage.logicalPlan
          }
          AQEBloomFilterInjectionCriteria.bloomFilterTrace(
            s"CancelQueryStageForBloomFilter: Bloom filter pushed down below " +
              s"running stage: $stage", tracingEnabled)
          filter.copy(child = newChild)

        case _ => filter
      }
    }
  }
}
