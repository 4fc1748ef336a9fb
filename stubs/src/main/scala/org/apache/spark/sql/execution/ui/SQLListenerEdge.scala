// Stand-in for the private Spark fork, which let listeners outside Spark's packages read the query
// execution of SparkListenerSQLExecutionEnd. Stock Spark 3.4 keeps `qe` private[spark]; callers
// import `org.apache.spark.sql.execution.ui.SQLListenerEdge._`.
package org.apache.spark.sql.execution.ui

import org.apache.spark.sql.execution.QueryExecution

object SQLListenerEdge {
  implicit class SparkListenerSQLExecutionEndEdgeOps(event: SparkListenerSQLExecutionEnd) {
    def qe: QueryExecution = event.qe
  }
}
