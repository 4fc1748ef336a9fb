package com.nortevik.sql.transaction.tahoe.metering

import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener

/** Reports the scans of each query that succeeds, through [[DeltaMetering.reportUsage]]. */
class DeltaMeteringListener extends QueryExecutionListener {

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
    DeltaMetering.reportUsage(qe)

  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {}
}
