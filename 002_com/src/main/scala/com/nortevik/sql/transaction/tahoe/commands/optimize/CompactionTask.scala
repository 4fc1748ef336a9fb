package com.nortevik.sql.transaction.tahoe.commands.optimize

import com.nortevik.photon.{PhotonFileScanRDD, PhotonParquetFileScanExec}
import com.nortevik.sql.execution.{AddOrderedFileScan, OptimizeBypassDeltaCache}
import com.nortevik.sql.transaction.tahoe.{DeltaLog, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.{FileSourceScanExec, FileSourceScanLike, SparkPlan}
import org.apache.spark.sql.execution.FileSourceScanLikeEdge.FileSourceScanLikeEdgeOps
import org.apache.spark.sql.execution.datasources.{FileScanRDD, PartitionedFile}

/**
 * `OptimizeTask` that processes a bin-packing task (bin) for compaction.
 */
case class CompactionTask(
    files: Seq[AddFile],
    optimizeSpec: Option[OptimizeSpec],
    bypassDeltaCacheOnMiss: Boolean = false) extends OptimizeTask with DeltaLogging {
  /**
   * We perform a repartition to write the files if the number of files to compact is higher
   * than a threshold specified in optimizeSpec. If optimizeSpec is not specified, we never
   * repartition.
   */
  private val shouldRepartitionInputRdd =
    // Without an optimize spec the threshold is `Int.MaxValue`, so such a task never repartitions.
    files.size > optimizeSpec.map(_.repartitionThreshold).getOrElse(Int.MaxValue)

  /**
   * Set only when row order is preserved; `getTaskFilesInScanOrder` reads it, so it is meaningful
   * only after `constructRdd`.
   */
  private var plan: Option[SparkPlan] = None

  private def preservesOrderOfRows = !shouldRepartitionInputRdd

  def getSplitsInScanOrder(deltaLog: DeltaLog): Option[Seq[PartitionedFile]] = {
    val scans =
      // Exactly one scan of this table's log must be present in the plan; zero or several mean the
      // scan order is unknown and `None` is returned.
      plan.get.collect { case f: FileSourceScanLike if (f.isDeltaSource
          && (f.relation.location.asInstanceOf[TahoeFileIndex].deltaLog.logPath == deltaLog.logPath)) => f }

    if (scans.length == 1) {
      val splits = (
        scans.head match {
          case f: FileSourceScanExec =>
            f.inputRDD.asInstanceOf[FileScanRDD].filePartitions
          case f: PhotonParquetFileScanExec =>
            f.photonInputRDD.asInstanceOf[PhotonFileScanRDD].filePartitions
        }).flatMap(_.files)

      // Splits are consecutive when each one continues the previous file at `a.start + a.length`.
      // For example, (f1, 0, 128) followed by (f1, 128, ...) passes, while (f1, 64, ...) fails.
      val hasOutOfOrderSplit = splits.sliding(2).exists {
        case Seq(a, b)
            // A split starting at offset 0 begins a file and is not checked against the
            // previous split.
            if b.start != 0 && (b.filePath != a.filePath || b.start != a.start + a.length) =>
          logWarning("CompactionTask: Scanning non consecutive file splits: " +
            s"a=$a, b=$b")
          true
        case _ => false
      }

      if (hasOutOfOrderSplit) None else Some(splits)
    } else {
      None
    }
  }

  override def getTaskFilesInScanOrder(deltaLog: DeltaLog): Option[Seq[AddFile]] = {
    val filesInScanOrder = if (preservesOrderOfRows && plan.isDefined) {
      getSplitsInScanOrder(deltaLog).map { splits =>
        // Map filePath to sort index of splits. Note that a file might be in multiple splits
        val pathToIdx = splits.map(_.filePath.urlEncoded).zipWithIndex.toMap
        // Split paths are absolute URIs, so the file paths are made absolute for the lookup.
        val basePath = deltaLog.dataPath

        files.sortBy { f =>
          val absolutePath =
            DeltaFileOperations.absolutePath(basePath.toString, f.path).toUri.toString
          pathToIdx(absolutePath)
        }
      }
    } else None

    // Records an event whenever scan order cannot be established, whether because of a shuffle or
    // because the split check failed.
    if (filesInScanOrder.isEmpty) {
      recordDeltaEvent(deltaLog,
        opType = "delta.optimize.compactionTask.unorderedScan",
        data = Map(
        "isShuffle" -> !preservesOrderOfRows,
        "numFiles" -> files.length,
        "repartitionThreshold" -> optimizeSpec.map(_.repartitionThreshold)
      ))
    }
    filesInScanOrder
  }

  override def constructRdd(
      spark: SparkSession,
      origTxn: OptimisticTransaction): RDD[InternalRow] = {
    var df = origTxn.deltaLog.createDataFrame(
      origTxn.snapshot,
      files,
      actionTypeOpt = optimizeSpec.map(_.operationName)
    )

    if (optimizeSpec.exists(_.purgeOnly)) {
      val fieldNames = origTxn.snapshot.schema.fieldNames
      // A purge keeps exactly the table schema's columns in schema order, so columns outside that
      // schema are not written back.
      df = df.select(fieldNames.head, fieldNames.tail: _*)
    }
    df = if (shouldRepartitionInputRdd) {
      // The shuffle into 16 partitions loses input row order, which is why `preservesOrderOfRows`
      // is false in this case. Without it, a single task reads the files in scan order.
      df.repartition(16).coalesce(1)
    } else {
      df.coalesce(1)
    }

    AddOrderedFileScan.tagPlanForOrderedScan(df.queryExecution.logical)

    if (bypassDeltaCacheOnMiss) {
      OptimizeBypassDeltaCache.tagBypassDeltaCache(df.queryExecution.logical)
    }

    if (preservesOrderOfRows) {
      // The executed plan is kept so the file splits and their order can be read back from the
      // scan afterwards.
      plan = Some(df.queryExecution.executedPlan)
    }

    df.queryExecution.toRdd
  }
}
