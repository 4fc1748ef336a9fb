// Stand-in for the private Spark fork's FileSourceScanExec metric keys of deletion vector reads,
// which stock Spark 3.4 lacks, imported as
// `import org.apache.spark.sql.execution.{FileSourceScanExecEdge => FileSourceScanExec}`; and for
// its member isParquetSource, through
// `import org.apache.spark.sql.execution.FileSourceScanExecEdge._`.
package org.apache.spark.sql.execution

import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat

object FileSourceScanExecEdge {
  implicit class FileSourceScanExecEdgeOps(scan: FileSourceScanExec) {
    /** Whether the scan reads Parquet files. */
    def isParquetSource: Boolean = scan.relation.fileFormat.isInstanceOf[ParquetFileFormat]
  }

  val METRIC_NUM_DELETION_VECTORS_READ = "numDeletionVectorsRead"
  val METRIC_NUM_DELETION_VECTORS_READ_MEM_CACHE = "numDeletionVectorsReadMemCache"
  val METRIC_NUM_DELETION_VECTORS_READ_DISK_CACHE = "numDeletionVectorsReadDiskCache"
  val METRIC_NUM_DELETION_VECTOR_ROWS_READ = "numDeletionVectorRowsRead"
  val METRIC_NUM_DELETION_VECTOR_ROWS_READ_MEM_CACHE = "numDeletionVectorRowsReadMemCache"
  val METRIC_NUM_DELETION_VECTOR_ROWS_READ_DISK_CACHE = "numDeletionVectorRowsReadDiskCache"
  val METRIC_DELETION_VECTORS_READ_BYTES = "deletionVectorsReadBytes"
  val METRIC_DELETION_VECTORS_READ_BYTES_MEM_CACHE = "deletionVectorsReadBytesMemCache"
  val METRIC_DELETION_VECTORS_READ_BYTES_DISK_CACHE = "deletionVectorsReadBytesDiskCache"
  val METRIC_DELETION_VECTOR_READ_TIME_NS = "deletionVectorReadTimeNs"
  val METRIC_DELETION_VECTOR_FETCH_WAIT_TIME_NS = "deletionVectorFetchWaitTimeNs"
}
