// Stand-in for the private Spark fork, which made DataSourceScanExec.metadata public. Stock Spark
// 3.4 keeps it protected, so the forwarder calls it through its JVM method, which is public.
// Callers import `org.apache.spark.sql.execution.DataSourceScanExecEdge._`. Also the fork's
// companion DataSourceScanExec with its metric key, imported as
// `import org.apache.spark.sql.execution.{DataSourceScanExecEdge => DataSourceScanExec}`.
package org.apache.spark.sql.execution

object DataSourceScanExecEdge {
  implicit class DataSourceScanExecEdgeOps(scan: DataSourceScanExec) {
    /** The scan's description: format, location, filters and schema, by name. */
    def metadata: Map[String, String] =
      classOf[DataSourceScanExec].getMethod("metadata").invoke(scan)
        .asInstanceOf[Map[String, String]]
  }

  /** The fork's `DataSourceScanExec.numOutputRowsKey`: the key of a scan's output-row metric. */
  val numOutputRowsKey = "numOutputRows"
}
