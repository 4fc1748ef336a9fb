package com.nortevik.sql.transaction.tahoe.commands.optimize

import com.nortevik.sql.transaction.tahoe.actions.{AddFile, RemoveFile}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}

/** The number, total size and size range of a set of files, as reported by OPTIMIZE. */
case class FileSizeMetrics(
    min: Option[Long],
    max: Option[Long],
    avg: Double,
    totalFiles: Long,
    totalSize: Long)

/** Accumulates the sizes of the files an OPTIMIZE run adds or removes. */
case class FileSizeStats(
    var minFileSize: Long = Long.MaxValue,
    var maxFileSize: Long = 0L,
    var totalFiles: Long = 0L,
    var totalSize: Long = 0L) {

  /** Adds the sizes of `files`. */
  def merge(files: Seq[AddFile]): Unit = synchronized {
    files.foreach { file =>
      minFileSize = math.min(minFileSize, file.size)
      maxFileSize = math.max(maxFileSize, file.size)
      totalFiles += 1
      totalSize += file.size
    }
  }

  /** Adds the sizes of the files that the batch added. */
  def merge(batchStats: OptimizeBatchStats): Unit = merge(batchStats.addedFiles)

  def toFileSizeMetrics: FileSizeMetrics = FileSizeMetrics(
    min = if (totalFiles == 0) None else Some(minFileSize),
    max = if (totalFiles == 0) None else Some(maxFileSize),
    avg = if (totalFiles == 0) 0.0 else totalSize.toDouble / totalFiles,
    totalFiles = totalFiles,
    totalSize = totalSize)
}

/**
 * The deletion vectors an OPTIMIZE run purged: those of the files it removed, and the rows they
 * marked as deleted.
 */
case class DeletionVectorStats(
    var numDeletionVectorsRemoved: Long = 0L,
    var numDeletionVectorRowsRemoved: Long = 0L) {

  def merge(batchStats: OptimizeBatchStats): Unit = synchronized {
    batchStats.removedFiles.flatMap(f => Option(f.deletionVector)).foreach { dv =>
      numDeletionVectorsRemoved += 1
      numDeletionVectorRowsRemoved += dv.cardinality
    }
  }
}

/**
 * The most tasks auto compaction ran at once, in the whole cluster and in this command, as seen
 * each time a batch was formed.
 */
case class AutoCompactParallelismStats(
    var maxClusterUsedParallelism: Long = 0L,
    var maxSessionUsedParallelism: Long = 0L) {

  def update(clusterUsedParallelism: Long, sessionUsedParallelism: Long): Unit = synchronized {
    maxClusterUsedParallelism = math.max(maxClusterUsedParallelism, clusterUsedParallelism)
    maxSessionUsedParallelism = math.max(maxSessionUsedParallelism, sessionUsedParallelism)
  }
}

/** The number and total size of a set of files in Z-order statistics. */
case class ZOrderFileStats(num: Long, size: Long)

/** What a Z-order run read and wrote, by ZCube. */
case class ZOrderStats(
    strategyName: String,
    inputCubeFiles: ZOrderFileStats,
    inputOtherFiles: ZOrderFileStats,
    inputNumCubes: Long,
    mergedFiles: ZOrderFileStats,
    numOutputCubes: Long)

/**
 * Counts the files of a Z-order run, apart: those that belong to a ZCube (tagged with a cube
 * id) and those that do not.
 */
class ZOrderFileStatsAccumulator {
  private val cubeIds = scala.collection.mutable.HashSet[String]()
  var numCubeFiles: Long = 0L
  var cubeFilesSize: Long = 0L
  var numOtherFiles: Long = 0L
  var otherFilesSize: Long = 0L

  def updateStats(file: AddFile): Unit = {
    file.tag(AddFile.Tags.ZCUBE_ID) match {
      case Some(id) =>
        cubeIds += id
        numCubeFiles += 1
        cubeFilesSize += file.size
      case None =>
        numOtherFiles += 1
        otherFilesSize += file.size
    }
  }

  def numCubes: Long = cubeIds.size

  def numFiles: Long = numCubeFiles + numOtherFiles

  def filesSize: Long = cubeFilesSize + otherFilesSize
}

/**
 * The Z-order statistics of one run on the columns `zOrderBy`: the candidate files read
 * (`inputStats`), the files put into the output cubes (`outputStats`) and the number of those
 * cubes.
 */
class ZOrderMetrics(zOrderBy: Seq[String]) {
  var strategyName: String = ""
  val inputStats = new ZOrderFileStatsAccumulator
  val outputStats = new ZOrderFileStatsAccumulator
  var numOutputCubes: Long = 0L

  def getZOrderStats(): ZOrderStats = ZOrderStats(
    strategyName = strategyName,
    inputCubeFiles = ZOrderFileStats(inputStats.numCubeFiles, inputStats.cubeFilesSize),
    inputOtherFiles = ZOrderFileStats(inputStats.numOtherFiles, inputStats.otherFilesSize),
    inputNumCubes = inputStats.numCubes,
    mergedFiles = ZOrderFileStats(outputStats.numFiles, outputStats.filesSize),
    numOutputCubes = numOutputCubes)
}

/** The usage record of a Z-order run. */
case class ZOrderStatsForUsageLogs(
    optimizeStats: OptimizeStats,
    executeTimeTakenMs: Long,
    curve: String,
    numZOrderByColumns: Int)

/** The statistics of one committed OPTIMIZE batch. */
case class OptimizeBatchStats(
    batchId: Int,
    addedFiles: Seq[AddFile],
    removedFiles: Seq[RemoveFile],
    filesRead: Seq[AddFile],
    totalTaskDurationsMs: Long,
    preserveInsertionOrder: Boolean,
    optimizeMode: String) {

  /** The batch's numbers as metrics, attached to the batch's commit. */
  def toSQLMetrics(spark: SparkSession): Map[String, SQLMetric] = {
    val sc = spark.sparkContext
    def metric(name: String, value: Long): (String, SQLMetric) = {
      val m = SQLMetrics.createMetric(sc, name)
      m.set(value)
      name -> m
    }
    Map(
      metric("numAddedFiles", addedFiles.size),
      metric("numRemovedFiles", removedFiles.size),
      metric("numAddedBytes", addedFiles.map(_.size).sum),
      metric("numRemovedBytes", removedFiles.flatMap(_.size).sum),
      metric("numDeletionVectorsRemoved", removedFiles.count(_.deletionVector != null)))
  }
}

/** The statistics of an OPTIMIZE run as reported to its caller. */
case class OptimizeMetrics(
    numFilesAdded: Long,
    numFilesRemoved: Long,
    filesAdded: FileSizeMetrics,
    filesRemoved: FileSizeMetrics,
    partitionsOptimized: Long,
    zOrderStats: Option[ZOrderStats],
    numBatches: Long,
    totalConsideredFiles: Long,
    totalFilesSkipped: Long,
    preserveInsertionOrder: Boolean,
    numFilesSkippedToReduceWriteAmplification: Long,
    numBytesSkippedToReduceWriteAmplification: Long,
    startTimeMs: Long,
    endTimeMs: Long,
    totalClusterParallelism: Long,
    totalScheduledTasks: Long,
    autoCompactParallelismStats: Option[AutoCompactParallelismStats],
    deletionVectorStats: Option[DeletionVectorStats],
    numTableColumns: Long,
    numTableColumnsWithStats: Long,
    totalTaskExecutionTimeMs: Long)

/** The statistics that an OPTIMIZE run gathers while it runs. */
case class OptimizeStats(
    var addedFilesSizeStats: FileSizeStats = FileSizeStats(),
    var removedFilesSizeStats: FileSizeStats = FileSizeStats(),
    var numPartitionsOptimized: Long = 0L,
    var zOrderStats: Option[ZOrderStats] = None,
    var numBatches: Long = 0L,
    var totalConsideredFiles: Long = 0L,
    var totalFilesSkipped: Long = 0L,
    var preserveInsertionOrder: Boolean = false,
    var numFilesSkippedToReduceWriteAmplification: Long = 0L,
    var numBytesSkippedToReduceWriteAmplification: Long = 0L,
    startTimeMs: Long = System.currentTimeMillis(),
    var endTimeMs: Long = 0L,
    var totalClusterParallelism: Long = 0L,
    var totalScheduledTasks: Long = 0L,
    var totalTaskExecutionTimeMs: Long = 0L,
    var autoCompactParallelismStats: AutoCompactParallelismStats = AutoCompactParallelismStats(),
    var deletionVectorStats: Option[DeletionVectorStats] = None,
    var numTableColumns: Long = 0L,
    var numTableColumnsWithStats: Long = 0L,
    var optimizeMode: String = "") {

  /** The candidate files dealt with so far: skipped, or removed by a batch. */
  def numFilesSkippedOrRemoved: Long = totalFilesSkipped + removedFilesSizeStats.totalFiles

  def toOptimizeMetrics: OptimizeMetrics = OptimizeMetrics(
    numFilesAdded = addedFilesSizeStats.totalFiles,
    numFilesRemoved = removedFilesSizeStats.totalFiles,
    filesAdded = addedFilesSizeStats.toFileSizeMetrics,
    filesRemoved = removedFilesSizeStats.toFileSizeMetrics,
    partitionsOptimized = numPartitionsOptimized,
    zOrderStats = zOrderStats,
    numBatches = numBatches,
    totalConsideredFiles = totalConsideredFiles,
    totalFilesSkipped = totalFilesSkipped,
    preserveInsertionOrder = preserveInsertionOrder,
    numFilesSkippedToReduceWriteAmplification = numFilesSkippedToReduceWriteAmplification,
    numBytesSkippedToReduceWriteAmplification = numBytesSkippedToReduceWriteAmplification,
    startTimeMs = startTimeMs,
    endTimeMs = endTimeMs,
    totalClusterParallelism = totalClusterParallelism,
    totalScheduledTasks = totalScheduledTasks,
    autoCompactParallelismStats = Some(autoCompactParallelismStats),
    deletionVectorStats = deletionVectorStats,
    numTableColumns = numTableColumns,
    numTableColumnsWithStats = numTableColumnsWithStats,
    totalTaskExecutionTimeMs = totalTaskExecutionTimeMs)
}
