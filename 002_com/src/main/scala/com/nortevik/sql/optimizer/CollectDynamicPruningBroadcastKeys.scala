package com.nortevik.sql.optimizer

import scala.collection.mutable.{HashMap, HashSet}

import com.nortevik.sql.DatabricksSQLConf.Optimizer
import com.nortevik.sql.expressions.DynamicPruningSubquery

import org.apache.spark.sql.catalyst.catalog.HiveTableRelation
import org.apache.spark.sql.catalyst.planning.PhysicalOperation
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreePattern._
import org.apache.spark.sql.connector.read.SupportsRuntimeV2Filtering
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2ScanRelation
import org.apache.spark.sql.internal.SQLConf

/**
 * Collect all broadcast keys of DynamicPruningSubquery and put it into DynamicPruningSubquery.
 *
 * Subqueries sharing the same build query id but using different broadcast keys are rewritten
 * to carry all of those keys.
 */
object CollectDynamicPruningBroadcastKeys extends DatabricksEdgeRule[LogicalPlan] {
  /**
   * The rule runs only when this optimizer flag is set.
   */
  override def isEnabled: Boolean =
    SQLConf.get.getConf(Optimizer.DYNAMIC_PARTITION_PRUNING_REUSE_SUBQUERY_DUPLICATE)

  /**
   * Matches the scan nodes that are able to accept dynamic partition pruning filters.
   */
  private object PruningRelation {
    /**
     * This is a Boolean extractor, so callers match it as `PruningRelation()` with no bindings.
     */
    def unapply(plan: LogicalPlan): Boolean = plan match {
      case l @ LogicalRelation(_: HadoopFsRelation, _, _, _) => true
      case r: DataSourceV2ScanRelation if r.scan.isInstanceOf[SupportsRuntimeV2Filtering] => true
      case h: HiveTableRelation => true
      case _ => false
    }
  }

  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    // Do nothing if the plan does not contain any dynamic partition pruning filters.
    if (!plan.containsPattern(DYNAMIC_PRUNING_SUBQUERY)) {
      return plan
    }

    // Broadcast key indices, keyed by the build query id of the subquery.
    val broadcastKeyMap = HashMap.empty[Long, HashSet[Int]]

    // Traverse the plan to find the broadcast keys for each DynamicPruningSubquery.
    // Subqueries are not traversed.
    plan.foreach {
      // PhysicalOperation gathers the filters through any stacked Project/Filter nodes down to the
      // scan.
      case PhysicalOperation(_, filters, PruningRelation()) =>
        // Only the filters directly above a pruning-capable scan are considered.
        filters.foreach {
          // Subqueries fully pushed down to scan are skipped.
          case DynamicPruningSubquery(
              _, _, _, broadcastKeyIndex, false, buildQueryId, _, _, _, _) =>
            // A set per build query id means repeated uses of the same key index count once.
            broadcastKeyMap.getOrElseUpdate(buildQueryId, HashSet.empty[Int]).add(broadcastKeyIndex)
          case _ => ()
        }
      // Other nodes add nothing, but foreach still visits their children.
      case _ =>
    }

    // Rewrite each DynamicPruningSubquery with all broadcast keys for the same buildQueryId.
    plan.transformAllExpressionsWithPruning(_.containsPattern(DYNAMIC_PRUNING_SUBQUERY)) {
      // Subqueries fully pushed down to scan are left untouched.
      case s: DynamicPruningSubquery if !s.onlyInBroadcast =>
        val indexSet = broadcastKeyMap(s.buildQueryId)
        // Needs to de-duplicate only when there are at least two subqueries with different keys.
        if (indexSet.size > 1) {
          // For example, build query 7 used with key indices 0 and 2 gives every such subquery
          // both indices, in the set's iteration order.
          s.copy(broadcastKeyIndices = indexSet.toSeq)
        } else {
          s
        }
    }
  }
}
