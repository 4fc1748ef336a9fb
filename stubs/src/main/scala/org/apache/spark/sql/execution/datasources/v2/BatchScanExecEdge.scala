// Stand-in for the private Spark fork's BatchScanExec.copyReusableStatesFrom: the scan with the
// planned state of an earlier scan of the same Scan, so that its input is not planned again.
// Stock Spark keeps that state in the Scan object, so the exec takes the earlier exec's Scan.
// Callers import `org.apache.spark.sql.execution.datasources.v2.BatchScanExecEdge._`.
package org.apache.spark.sql.execution.datasources.v2

object BatchScanExecEdge {
  implicit class BatchScanExecEdgeOps(scan: BatchScanExec) {
    def copyReusableStatesFrom(other: BatchScanExec): BatchScanExec = scan.copy(scan = other.scan)
  }
}
