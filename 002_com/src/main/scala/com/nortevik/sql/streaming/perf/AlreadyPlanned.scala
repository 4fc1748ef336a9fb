package com.nortevik.sql.streaming.perf

import java.util.UUID

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.{AnalysisExceptionEdge, SparkSession, Strategy}
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.analysis.MultiInstanceRelation
import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute}
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan, Statistics, UnaryNode, V2WriteCommand}
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.FOREACH_FASTPATH
import org.apache.spark.sql.execution.{ProjectExec, SparkPlan}
import org.apache.spark.sql.execution.SparkPlanEdge._

// Strategy that plans the AlreadyPlanned node as a projection over its physical plan,
// keeping the expression ids of the logical output
object AlreadyPlannedStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case AlreadyPlanned(sparkPlan, _, _, _, _) =>
      val aliasedColumns = sparkPlan.output.zip(plan.output).map {
        case (col1, col2) =>
          // The alias keeps the physical column's value but takes the expression id of the logical
          // output, so parent operators that reference this node's output still resolve; zip pairs
          // columns by position.
          Alias(col1, col1.name)(col2.exprId)
      }
      ProjectExec(aliasedColumns, sparkPlan) :: Nil
    case _ => Nil
  }
}

/**
 * Extracts the [[OptimizedForeachBatchFastpath]] node from the logical plan
 * and moves it to the root.
 */
case class MoveOptimizedForEachBatchFastpathToRoot(spark: SparkSession)
  extends DatabricksEdgeRule[LogicalPlan] {

  override def isEnabled: Boolean =
    ForeachBatchOptimizationRuleHelper.isFastpathEnabled(spark)

  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    var fastpathNode: OptimizedForeachBatchFastpath = null
    val newPlan = plan.transformDownWithPruning(_.containsPattern(FOREACH_FASTPATH)) {
      case o: OptimizedForeachBatchFastpath =>
        // Just a safe-guard to ensure only a single OptimizedForeachBatchFastpath node
        // corresponding to the current batch is present in the query plan.
        if (fastpathNode != null &&
          (o.runID != fastpathNode.runID || o.batchId != fastpathNode.batchId)) {
          throw AnalysisExceptionEdge(
            "The plan should not contain multiple OptimizedForeachBatchFastpath nodes " +
              s"referring different microbatches! Full plan: $plan")
        }
        // Repeated nodes with the same run ID and batch ID are tolerated; each is dropped from the
        // tree and the last one visited is kept for the root.
        fastpathNode = o
        o.child
    }
    if (fastpathNode != null) {
      // Re-wraps the whole rewritten plan, so at most one fastpath node remains, at the root; with
      // none found, the plan is returned as is.
      fastpathNode.withNewChildren(newPlan :: Nil)
    } else {
      newPlan
    }
  }
}

/**
 * Inserts the [[OptimizedForeachBatchFastpath]] node again in front of the
 * query of a V2 write command below the fastpath node.
 */
case class InjectOptimizedForEachBatchFastpathNodeToInnerQuery(spark: SparkSession)
  extends DatabricksEdgeRule[LogicalPlan] {

  override def isEnabled: Boolean =
    ForeachBatchOptimizationRuleHelper.isFastpathEnabled(spark)

  override def rewrite(plan: LogicalPlan): LogicalPlan = plan match {
    case node: OptimizedForeachBatchFastpath =>
      val newChild = node.child match {
        case p: V2WriteCommand =>
          // Only a write command that is the direct child is handled; the outer node stays, so the
          // marker is at the root and over the inner query.
          val newQuery = new OptimizedForeachBatchFastpath(p.query, node.runID, node.batchId)
          p.withNewQuery(newQuery)
        case other => other
    }
    node.withNewChildren(newChild :: Nil)
    case other => other
  }
}

/**
 * Removes the fastpath node from the plan, leaving its child in place.
 */
case class CollapseOptimizedForEachBatchFastpath(spark: SparkSession)
  extends DatabricksEdgeRule[LogicalPlan] {

  override def isEnabled: Boolean =
    ForeachBatchOptimizationRuleHelper.isFastpathEnabled(spark)

  override def rewrite(plan: LogicalPlan): LogicalPlan = plan match {
    case d: OptimizedForeachBatchFastpath =>
      // Only a fastpath node at the root is removed; nodes deeper in the plan stay.
      d.child
    case other => other
  }
}

/**
 * Holds a sparkPlan that has already been planned, together with the
 * original logical plan. This plan is a leaf with no children, which
 * ensures that no further planning is done.
 */
case class AlreadyPlanned(
    physicalPlan: SparkPlan,
    outputList: Seq[Attribute],
    runID: UUID,
    batchId: Long,
    originLogicalPlan: LogicalPlan)
  extends LogicalPlan with LeafNode with MultiInstanceRelation {
  override def output: Seq[Attribute] = outputList

  override def computeStats(): Statistics = {
    physicalPlan.stats
  }

  override def newInstance(): LogicalPlan = {
    // Gives the output fresh expression ids so two uses of the same relation, as in a self-join,
    // do not clash; the physical plan is shared, and the strategy realiases it to the new ids.
    this.copy(outputList = outputList.map(_.newInstance()))
  }
}

/**
 * Wraps a logical plan of a streaming batch, marked with its run ID and
 * batch ID, so that the fastpath rules can find it through the
 * FOREACH_FASTPATH tree pattern.
 */
case class OptimizedForeachBatchFastpath(
    child: LogicalPlan,
    runID: UUID,
    batchId: Long) extends LogicalPlan with UnaryNode {
  override val nodePatterns: Seq[TreePattern] = Seq(FOREACH_FASTPATH)
  override def output: Seq[Attribute] = child.output

  override def withNewChildInternal(
      newChild: LogicalPlan): LogicalPlan = copy(child = newChild)
}

object ForeachBatchOptimizationRuleHelper {
  def isFastpathEnabled(spark: SparkSession): Boolean = {
    // Both flags must be on; the fastpath flag is read only when the first is true.
    spark.conf.get(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_ENABLED) &&
    spark.conf.get(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED)
  }
}
