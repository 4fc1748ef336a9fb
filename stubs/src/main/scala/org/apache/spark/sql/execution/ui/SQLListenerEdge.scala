// Stand-in for the private Spark fork, which let listeners outside Spark's packages read the query
// execution of SparkListenerSQLExecutionEnd and gave SparkListenerSQLExecutionStart one too. Stock
// Spark 3.4 keeps `qe` of the end event private[spark] and has none on the start event: there the
// query execution is looked up by the execution id while the execution runs (null once it ended).
// Callers import `org.apache.spark.sql.execution.ui.SQLListenerEdge._`.
package org.apache.spark.sql.execution.ui

import org.apache.spark.sql.execution.{QueryExecution, SQLExecution}

object SQLListenerEdge {
  implicit class SparkListenerSQLExecutionEndEdgeOps(event: SparkListenerSQLExecutionEnd) {
    def qe: QueryExecution = event.qe
  }

  implicit class SparkListenerSQLExecutionStartEdgeOps(event: SparkListenerSQLExecutionStart) {
    def qe: QueryExecution = SQLExecution.getQueryExecution(event.executionId)
  }
}
