package com.nortevik.sql.transaction.tahoe.perf

import com.nortevik.sql.DatabricksSQLConf.{INSERT_VALUE_MIN_ROWS_PER_PARTITION, REDUCE_INSERT_VALUE_WRITE_AMPLIFICATION_ENABLED}
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.transaction.tahoe.commands.WriteIntoDeltaCommand

import org.apache.spark.sql.execution.{LocalTableScanExec, SparkPlan}
import org.apache.spark.sql.execution.LocalTableScanExecEdge._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec
import org.apache.spark.sql.execution.command.DataWritingCommandExec
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.joins.BaseJoinExec

/**
 * A rule that takes a SparkPlan and changes it as follows:
 * - Matches on [[WriteIntoDeltaCommand]] and rewrites the input query
 * - If the input query has no join, exchange or adaptive node,
 *   set `minRowsPerPartition` on the [[LocalTableScanExec]] nodes.
 *
 * This will help us reduce write amplification for queries with INSERT values.
 */
object ReduceInsertValueWriteAmplification extends DatabricksEdgeRule[SparkPlan] {

  override def isEnabled: Boolean =
    conf.getConf(REDUCE_INSERT_VALUE_WRITE_AMPLIFICATION_ENABLED)

  override def rewrite(plan: SparkPlan): SparkPlan = plan match {
    case d @ DataWritingCommandExec(_: WriteIntoDeltaCommand, input) =>
      // Only the input of a Delta write is rewritten; every other plan is returned unchanged.
      d.withNewChildren(Seq(rewriteInputQuery(input)))
    case _ => plan
  }

  def rewriteInputQuery(plan: SparkPlan, keepNode: Boolean = false): SparkPlan = {
    // If we encounter a join or a partitioning operator in the input query, we shouldn't use
    // a `minRowsPerPartition`. So we keep the plan as-is.
    // If there are AQE nodes, we keep the plan as-is, as use-cases haven't been tested to use
    // a `minRowsPerPartition`
    if (plan.exists {
      case _: BaseJoinExec => true
      case _: Exchange => true
      case _: AdaptiveSparkPlanExec => true
      case _ => false
    }) {
      // The whole input is left untouched, including any LocalTableScanExec outside the join or
      // exchange subtree.
      return plan
    }

    plan.transformDown {
      case l: LocalTableScanExec =>
        val minRows = conf.getConf(INSERT_VALUE_MIN_ROWS_PER_PARTITION)
        // keepNode mutates the existing node in place, so holders of this instance see the new
        // minimum. Otherwise a copy replaces it in the tree.
        if (keepNode) {
          l.minRowsPerPartition = minRows
          l
        } else {
          l.copyEdge(minRowsPerPartition = minRows)
        }
    }
  }
}
