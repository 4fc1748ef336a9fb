// Stand-in for the private Spark fork's FileScanExecNode, the pattern of a plan node that is a
// Spark file scan. Stock Spark plans the scan as FileSourceScanExec itself.
package org.apache.spark.sql.execution

object FileScanExecNode {
  def unapply(plan: SparkPlan): Option[FileSourceScanExec] = plan match {
    case scan: FileSourceScanExec => Some(scan)
    case _ => None
  }
}
