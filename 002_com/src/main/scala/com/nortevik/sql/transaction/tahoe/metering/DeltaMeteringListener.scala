package com.nortevik.sql.transaction.tahoe.metering

import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener

/**
 * Reports the scans of each query that succeeds, through [[DeltaMetering.reportUsage]], with the
 * query's session active: the tables' logs reach the shared state through the active session.
 */
class DeltaMeteringListener extends QueryExecutionListener {

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
    qe.sparkSession.withActive(DeltaMetering.reportUsage(qe))

  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {}
}
