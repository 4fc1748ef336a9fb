// Stand-in for the private Spark fork's FileSourceScanExec metric keys of deletion vector reads,
// which stock Spark 3.4 lacks, imported as
// `import org.apache.spark.sql.execution.{FileSourceScanExecEdge => FileSourceScanExec}`; and for
// its member isParquetSource (on FileSourceScanLike), through
// `import org.apache.spark.sql.execution.FileSourceScanExecEdge._`.
// Also its members logicalRelation and reusesFileListingResultsSourceNode
// (FileSourceScanExecRelationOps), FileSourceScanLike.preserveInputOrderMode, and the metric keys of split sizes and file sorting on its
// companion (FileSourceScanExecObjectOps), through the same import.
// Also its scan flags preserveInputOrderMode and bypassDeltaCacheForOptimize on a stock scan, kept
// as tags on the node, and its copy with them as copyEdge (FileSourceScanExecFlagOps).
package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat

object FileSourceScanExecEdge {
  implicit class FileSourceScanExecEdgeOps(scan: FileSourceScanLike) {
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

  implicit class FileSourceScanExecRelationOps(scan: FileSourceScanExec) {
    /**
     * The logical relation the scan reads: stock scans keep only its relation, output and table
     * identifier, so it is built again from them (its catalog table is not kept).
     */
    def logicalRelation: LogicalRelation = LogicalRelation(
      scan.relation,
      scan.output.collect { case a: AttributeReference => a },
      None,
      isStreaming = false)

    /** Stock scans list their files themselves: no other scan's listing is reused. */
    def reusesFileListingResultsSourceNode: Option[FileSourceScanLike] = None
  }

  implicit class FileSourceScanLikeOrderOps(scan: FileSourceScanLike) {
    /** Whether the scan keeps the order of its input files; stock scans keep none. */
    def preserveInputOrderMode: Boolean = scan match {
      case s: SparkOrAetherFileSourceScanBase => s.preserveInputOrderMode
      case s: com.nortevik.photon.SparkOrAetherPhotonParquetFileScanLike =>
        s.preserveInputOrderMode
      case s: FileSourceScanExec => s.getTagValue(PRESERVE_INPUT_ORDER_MODE_TAG).getOrElse(false)
      case _ => false
    }
  }

  implicit class FileSourceScanExecObjectOps(companion: FileSourceScanExec.type) {
    val AVG_TOTAL_SPLITS_SIZE_PER_HOST = "avgTotalSplitsSizePerHost"
    val RELATIVE_TOTAL_SPLITS_SIZE_PER_HOST = "relativeTotalSplitsSizePerHost"
    val FILE_PATH_SORTING_TIME_METRIC = "filePathSortingTime"
    val FILE_SIZE_SORTING_TIME_METRIC = "fileSizeSortingTime"
    val FILE_INSERTION_ORDER_SORTING_TIME_METRIC = "fileInsertionOrderSortingTime"
  }

  /** The flags of the fork's scan that a stock scan has no field for, kept as tags on it. */
  val PRESERVE_INPUT_ORDER_MODE_TAG = TreeNodeTag[Boolean]("preserveInputOrderMode")
  val BYPASS_DELTA_CACHE_FOR_OPTIMIZE_TAG = TreeNodeTag[Boolean]("bypassDeltaCacheForOptimize")

  implicit class FileSourceScanExecFlagOps(scan: FileSourceScanExec) {
    /** Whether the scan reads around the disk cache on a miss, as OPTIMIZE's rewrites do. */
    def bypassDeltaCacheForOptimize: Boolean =
      scan.getTagValue(BYPASS_DELTA_CACHE_FOR_OPTIMIZE_TAG).getOrElse(false)

    /**
     * The fork's `copy` with the scan flags. A copy of a stock scan that differs from it only in
     * these flags equals it, and a plan transform keeps its own node where a rule returns an
     * equal one, so the flags are set on the scan itself, which is returned.
     */
    def copyEdge(
        preserveInputOrderMode: Boolean = scan.preserveInputOrderMode,
        bypassDeltaCacheForOptimize: Boolean = scan.bypassDeltaCacheForOptimize)
      : FileSourceScanExec = {
      scan.setTagValue(PRESERVE_INPUT_ORDER_MODE_TAG, preserveInputOrderMode)
      scan.setTagValue(BYPASS_DELTA_CACHE_FOR_OPTIMIZE_TAG, bypassDeltaCacheForOptimize)
      scan
    }
  }
}
