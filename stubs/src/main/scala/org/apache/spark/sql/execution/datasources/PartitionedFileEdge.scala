// Stand-in for the private Spark fork, which added the table's base path (and its hash) to
// PartitionedFile. Stock Spark 3.4 does not carry them, so both are None and split keys are
// hashed from the full path; callers import
// `org.apache.spark.sql.execution.datasources.PartitionedFileEdge._`.
// Also the fork's PartitionedFile.getRowIndexFilter: the filter of the file's rows by index that
// the fork carries with a file; stock PartitionedFile carries none (RowIndexFilterOps).
package org.apache.spark.sql.execution.datasources

import com.nortevik.sql.io.RowIndexFilterProvider

object PartitionedFileEdge {
  implicit class PartitionedFileEdgeOps(file: PartitionedFile) {
    /** The base path of the table the file belongs to. */
    def getBasePath: Option[String] = None

    /** The hash of the base path, as `CachingUtils.getBasePathKey` computes it. */
    def getBasePathKey: Option[Int] = None
  }
}

object PartitionedFileRowIndexFilterEdge {
  implicit class RowIndexFilterOps(file: PartitionedFile) {
    def getRowIndexFilter: Option[RowIndexFilterProvider] = None
  }
}
