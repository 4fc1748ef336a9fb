package com.nortevik.sql

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.catalyst.plans.logical.Command
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener

/**
 * Records the data lineage of each query that a session runs: the command lineage of a command,
 * the read lineage of any other query. Spark hands it each query once the query has run; it runs
 * with the query's session active, so that the session's settings (DATA_LINEAGE_ENABLED among
 * them) at that time decide what is recorded.
 */
class DataLineageListener extends QueryExecutionListener with Logging {

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    val session = qe.sparkSession
    session.withActive {
      val lineage = DataLineage(session.sessionState.catalog, session.sparkContext)
      qe.analyzed match {
        case command: Command => lineage.recordCommandLineage(command)
        case plan => lineage.recordReadLineage(plan)
      }
    }
  }

  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {}
}
