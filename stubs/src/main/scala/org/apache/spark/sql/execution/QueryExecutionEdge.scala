// Stand-in for members that the private Spark fork added to QueryExecution: a flag that is set
// when a streaming-specific rule or strategy changed the query's plan. Stock Spark 3.4 has no such
// flag; it is kept here per QueryExecution, for as long as the QueryExecution lives. Callers
// import `org.apache.spark.sql.execution.QueryExecutionEdge._`.
package org.apache.spark.sql.execution

import java.util.{Collections, WeakHashMap}

object QueryExecutionEdge {

  private val streamingPlansAppliedTo =
    Collections.synchronizedMap(new WeakHashMap[QueryExecution, java.lang.Boolean]())

  implicit class QueryExecutionEdgeOps(qe: QueryExecution) {

    /** Records that a streaming-specific rule or strategy changed the plan. */
    def setStreamingPlansApplied(): Unit = streamingPlansAppliedTo.put(qe, true)
  }

  /**
   * `QueryExecution.redactedSql` of the fork: the SQL text the query was parsed from, with its
   * literals redacted (`RedactedSql.tryRedactSql`). Stock Spark keeps the statement's text in the
   * origin of the parsed plan; a query built without SQL text (a DataFrame query) has none.
   */
  implicit class QueryExecutionRedactedSqlEdgeOps(qe: QueryExecution) {
    def redactedSql: Option[String] = qe.logical.origin.sqlText.flatMap { sqlText =>
      com.nortevik.sql.logging.RedactedSql.tryRedactSql(
        sqlText, qe.sparkSession.sessionState.conf)
    }
  }

  /**
   * `QueryExecution.ensureRequirementsDP` of the fork: the query's dynamic-programming
   * EnsureRequirements rule, which chooses join orders that need fewer shuffles and keeps the
   * costs it compared. Stock planning runs no such rule, so there is no debug information.
   */
  implicit class QueryExecutionEnsureRequirementsDPEdgeOps(qe: QueryExecution) {
    def ensureRequirementsDP: EnsureRequirementsDPEdge.type = EnsureRequirementsDPEdge
  }

  object EnsureRequirementsDPEdge {
    def getDebugInfo(): Option[com.nortevik.sql.optimizer.EnsureRequirementsDPDebugInfo] = None
  }
}
