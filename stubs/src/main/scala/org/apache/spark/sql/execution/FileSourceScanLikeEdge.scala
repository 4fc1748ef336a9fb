// Stand-in for the private Spark fork's FileSourceScanLike.hasDynamicPartitionFilters and
// isDeltaSource, which stock Spark 3.4 lacks. Callers import
// `org.apache.spark.sql.execution.FileSourceScanLikeEdge._`.
// Also the fork's copyReusableStatesFrom (with a file index that answers with the partitions an
// earlier scan listed), finalSelectedPartitions and scanFileSizeHistogram, each in an object below.
// Also the fork's companion FileSourceScanLike with the disk cache metric keys, imported as
// `import org.apache.spark.sql.execution.{FileSourceScanLikeEdge => FileSourceScanLike}`.
package org.apache.spark.sql.execution

import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import com.nortevik.sql.transaction.tahoe.stats.{FileSizeHistogram, FileSizeHistogramUtils}

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.catalyst.expressions.{And, AttributeReference, BoundReference,
  Expression, PlanExpression, Predicate}
import org.apache.spark.sql.execution.datasources.{FileIndex, PartitionDirectory}
import org.apache.spark.sql.types.StructType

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
 * an earlier scan of the same relation, so that its files are not listed again. The scan reads
 * through a file index that answers with the partitions the earlier scan selected. Callers import
 * `org.apache.spark.sql.execution.FileSourceScanLikeReuseEdge._`.
 */
object FileSourceScanLikeReuseEdge {
  implicit class FileSourceScanLikeReuseEdgeOps(scan: FileSourceScanLike) {
    def copyReusableStatesFrom(other: FileSourceScanLike): SparkPlan = (scan, other) match {
      case (s: FileSourceScanExec, o: FileSourceScanExec) =>
        val listed = new ListedPartitionsFileIndex(o.relation.location, o.selectedPartitions)
        s.copy(relation = s.relation.copy(location = listed)(s.relation.sparkSession))
      case _ => scan
    }
  }

  /**
   * The file index of a scan that reuses the partitions `partitions` listed through `listed`: it
   * prunes them by the partition filters it is given and lists no files.
   */
  private class ListedPartitionsFileIndex(listed: FileIndex, partitions: Seq[PartitionDirectory])
    extends FileIndex {
    override def rootPaths: Seq[Path] = listed.rootPaths

    override def listFiles(
        partitionFilters: Seq[Expression],
        dataFilters: Seq[Expression]): Seq[PartitionDirectory] = {
      partitionFilters.reduceOption(And).fold(partitions) { filter =>
        val predicate = Predicate.createInterpreted(filter.transform {
          case a: AttributeReference =>
            val index = partitionSchema.indexWhere(a.name == _.name)
            BoundReference(index, partitionSchema(index).dataType, nullable = true)
        })
        partitions.filter(partition => predicate.eval(partition.values))
      }
    }

    override def inputFiles: Array[String] =
      partitions.flatMap(_.files.map(_.getPath.toString)).distinct.toArray

    override def refresh(): Unit = ()

    override def sizeInBytes: Long = partitions.flatMap(_.files.map(_.getLen)).sum

    override def partitionSchema: StructType = listed.partitionSchema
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
