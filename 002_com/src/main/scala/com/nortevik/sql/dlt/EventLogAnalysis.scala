package com.nortevik.sql.dlt

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.UNRESOLVED_EVENT_LOG
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.SparkSession

/**
 * Analysis rule for event_log TVF.
 * This includes:
 *  - Resolving UnresolvedEventLogWithTable without an original UTVF to a LogicalRelation
 *    reading from the event log table of the given table
 *  - Resolving EventLog to a LogicalRelation reading from the event log table
 */
case class EventLogAnalysis(spark: SparkSession) extends DatabricksEdgeRule[LogicalPlan] {
  override def isEnabled: Boolean =
    spark.sessionState.conf.getConf(DatabricksSQLConf.DLT_EVENT_LOG_TVF_ENABLED)

  override def rewrite(plan: LogicalPlan): LogicalPlan =
    // Pruning skips subtrees that contain no UNRESOLVED_EVENT_LOG pattern, so plans without
    // event_log calls are not walked.
    plan.resolveOperatorsUpWithPruning(_.containsPattern(UNRESOLVED_EVENT_LOG), ruleId) {
      // Only nodes whose originalUTVF holds null are rewritten here; any other
      // UnresolvedEventLogWithTable is left unchanged by this rule.
      case e: UnresolvedEventLogWithTable if e.originalUTVF.get == null => loadEventLogTable(EventLog(Left(e.table)))
      case e: EventLog => loadEventLogTable(e)
    }

  private def loadEventLogTable(e: EventLog): LogicalRelation = {
    val (deltaLog, snapshot) = e.loadEventLogTable()
    // Reuses the snapshot returned with the log, so the relation and log come from the same load.
    LogicalRelation(deltaLog.createRelation(snapshotToUse = Some(snapshot)))
  }
}
