// Stand-in for the private Spark fork's FileSourceScanLike.hasDynamicPartitionFilters and
// isDeltaSource, which stock Spark 3.4 lacks. Callers import
// `org.apache.spark.sql.execution.FileSourceScanLikeEdge._`.
// Also the fork's companion FileSourceScanLike with the disk cache metric keys, imported as
// `import org.apache.spark.sql.execution.{FileSourceScanLikeEdge => FileSourceScanLike}`.
package org.apache.spark.sql.execution

import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import com.nortevik.sql.transaction.tahoe.stats.{FileSizeHistogram, FileSizeHistogramUtils}

import org.apache.spark.sql.catalyst.expressions.PlanExpression

object FileSourceScanLikeEdge {
  implicit class FileSourceScanLikeEdgeOps(scan: FileSourceScanLike) {
    /**
     * Whether a partition filter of the scan holds a subquery, as dynamic partition pruning adds:
     * such filters select the partitions when the scan runs.
     */
    def hasDynamicPartitionFilters: Boolean =
      scan.partitionFilters.exists(_.find(_.isInstanceOf[PlanExpression[_]]).isDefined)

    /** Whether the scan reads a table of the format: its file index is a Tahoe file index. */
    def isDeltaSource(): Boolean = scan.relation.location.isInstanceOf[TahoeFileIndex]
  }

  // Keys of a file scan's disk cache metrics.
  val CACHE_HITS = "cacheHits"
  val CACHE_HITS_UNCOMPRESSED = "cacheHitsUncompressed"
  val CACHE_MISSES = "cacheMisses"
  val CACHE_MISSES_UNCOMPRESSED = "cacheMissesUncompressed"
  val CACHE_TRUE_MISSES = "cacheTrueMisses"
  val CACHE_TRUE_MISSES_UNCOMPRESSED = "cacheTrueMissesUncompressed"
  val CACHE_PARTIAL_MISSES = "cachePartialMisses"
  val CACHE_PARTIAL_MISSES_UNCOMPRESSED = "cachePartialMissesUncompressed"
  val CACHE_RESCHEDULED_MISSES = "cacheRescheduledMisses"
  val CACHE_RESCHEDULED_MISSES_UNCOMPRESSED = "cacheRescheduledMissesUncompressed"
  val CACHE_WRITES = "cacheWrites"
  val CACHE_WRITES_UNCOMPRESSED = "cacheWritesUncompressed"
  val CACHE_WRITES_STORED_COMPRESSED = "cacheWritesStoredCompressed"
  val CACHE_WRITES_STORED_UNCOMPRESSED = "cacheWritesStoredUncompressed"
}

/**
 * The fork's `FileSourceScanLike.copyReusableStatesFrom`: the scan with the listed-file state of
 * an earlier scan of the same relation, so that its files are not listed again. Stock Spark keeps
 * the listing of a scan in its relation's file index, so the scan takes the earlier scan's
 * relation. Callers import `org.apache.spark.sql.execution.FileSourceScanLikeReuseEdge._`.
 */
object FileSourceScanLikeReuseEdge {
  implicit class FileSourceScanLikeReuseEdgeOps(scan: FileSourceScanLike) {
    def copyReusableStatesFrom(other: FileSourceScanLike): SparkPlan = (scan, other) match {
      case (s: FileSourceScanExec, o: FileSourceScanExec) => s.copy(relation = o.relation)
      case _ => scan
    }
  }
}

/**
 * The fork's `FileSourceScanLike.finalSelectedPartitions`: the partitions the scan reads, once the
 * dynamic partition filters have pruned them. Callers import
 * `org.apache.spark.sql.execution.FileSourceScanLikeFinalPartitionsEdge._`.
 */
object FileSourceScanLikeFinalPartitionsEdge {
  implicit class FileSourceScanLikeFinalPartitionsEdgeOps(scan: FileSourceScanLike) {
    def finalSelectedPartitions: Array[datasources.PartitionDirectory] =
      FileSourceScanLikePartitions.dynamicallySelectedPartitions(scan)
  }
}

/**
 * The fork's `FileSourceScanLike.scanFileSizeHistogram`: the histogram of the sizes of the files
 * the scan reads, those of its final selected partitions. Callers import
 * `org.apache.spark.sql.execution.FileSourceScanLikeMeteringEdge._`.
 */
object FileSourceScanLikeMeteringEdge {
  implicit class FileSourceScanLikeMeteringEdgeOps(scan: FileSourceScanLike) {
    def scanFileSizeHistogram: FileSizeHistogram = FileSizeHistogramUtils.fromFileSizes(
      FileSourceScanLikeFinalPartitionsEdge.FileSourceScanLikeFinalPartitionsEdgeOps(scan)
        .finalSelectedPartitions.flatMap(_.files.map(_.getLen)))
  }
}
