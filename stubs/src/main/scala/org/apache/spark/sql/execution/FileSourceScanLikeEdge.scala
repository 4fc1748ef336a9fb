// Stand-in for the private Spark fork's FileSourceScanLike.hasDynamicPartitionFilters, which
// stock Spark 3.4 lacks. Callers import `org.apache.spark.sql.execution.FileSourceScanLikeEdge._`.
package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.expressions.PlanExpression

object FileSourceScanLikeEdge {
  implicit class FileSourceScanLikeEdgeOps(scan: FileSourceScanLike) {
    /**
     * Whether a partition filter of the scan holds a subquery, as dynamic partition pruning adds:
     * such filters select the partitions when the scan runs.
     */
    def hasDynamicPartitionFilters: Boolean =
      scan.partitionFilters.exists(_.find(_.isInstanceOf[PlanExpression[_]]).isDefined)
  }
}
