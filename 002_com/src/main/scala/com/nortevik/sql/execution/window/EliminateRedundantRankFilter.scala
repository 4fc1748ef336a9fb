package com.nortevik.sql.execution.window

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.execution.window.RankFilterEarlyStop.LOCAL_FILTER_CONDITION

import org.apache.spark.sql.execution._

/**
 * Removes a local rank filter, together with its local running window and the project above it,
 * from below a global running window with the same partitioning and ordering, when the filter is
 * the one tagged by the early stop rule and the project only passes the window input through.
 */
object EliminateRedundantRankFilter extends DatabricksEdgeRule[SparkPlan] {

  /**
   * Both flags must be on, because the tagged local filter only exists when early stop runs on
   * Photon plans.
   */
  override def isEnabled: Boolean = {
    conf.getConf(DatabricksSQLConf.Optimizer.RANK_FILTER_EARLY_STOP_ENABLED) &&
      conf.getConf(DatabricksSQLConf.PHOTON_ENABLED)
  }

  override def rewrite(plan: SparkPlan): SparkPlan = {
    plan.transform {
      case f @ FilterExec(_, child: RunningWindowFunctionExec) =>
        child.child match {
          case ProjectExec(localProjectList, p @ FilterExec(_, localChild: RunningWindowFunctionExec)) =>
            (child.isLocal, localChild.isLocal) match {
              // Only a global window directly above a local one is collapsed; the reverse order or
              // two windows of the same kind stay unchanged.
              case (false, true)
                if localChild.partitionSpec == child.partitionSpec &&
                  localChild.orderSpec == child.orderSpec &&
                  p.getTagValue(LOCAL_FILTER_CONDITION) == Some(p.condition) &&
                  localProjectList == localChild.child.output =>
                // The global window now reads the local window's input directly. This is valid
                // only because the project list equals that input.
                val newCurrentPlan = child.copy(child = localChild.child)
                // Case class copy does not carry tree node tags, so they are restored from the
                // replaced node.
                newCurrentPlan.copyTagsFrom(child)
                f.copy(child = newCurrentPlan)
              case _ =>
                f
            }
          case _ =>
            f
        }
    }
  }
}
