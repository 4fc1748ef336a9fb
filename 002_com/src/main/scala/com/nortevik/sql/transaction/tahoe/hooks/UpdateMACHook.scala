/*
 * Post-commit hook that reports file statistics for a just-committed table version to a MAC client
 * reached through the Spark shared state. run exits early when the table has no id. Otherwise it
 * sends the post-commit snapshot's compressed file-size histogram if one exists, then tallies the
 * commit's RemoveFile actions. The removed count and byte total are reported only when at least
 * one file was removed.
 */
package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.transaction.tahoe.{OptimisticTransactionImpl, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{Action, RemoveFile}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.stats.FileSizeHistogramUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps

/**
 * A hook sending Delta table file statistics to Delta-MAC service.
 */
case class UpdateMACHook(table: CatalogTable) extends PostCommitHook with DeltaLogging {

  override val name: String = "update table maintenance metrics"

  override def run(
                    spark: SparkSession,
                    txn: OptimisticTransactionImpl,
                    committedVersion: Long,
                    postCommitSnapshot: Snapshot,
                    committedActions: Seq[Action]): Unit = {

    // Tables without a table ID are skipped.
    if (table.tableId.isEmpty) {
      logWarning(s"No tableId found for table ${table.identifier.identifier}")
      // Returning here keeps table.tableId.get below from ever seeing an empty id.
      return
    }

    postCommitSnapshot.fileSizeHistogram match {
      case Some(histogram) =>
        spark.sharedState.macClient.updateFileSizeHistogram(
          table.tableId.get,
          table.qualifiedName,
          committedVersion,
          FileSizeHistogramUtils.compress(histogram))
      case None =>
        // A missing histogram only logs, and the removed-file metrics are still reported.
        logWarning(s"No FileSizeHistogram for commit $committedVersion")
    }

    var numRemoved : Long = 0
    var removedBytes : Long = 0
    committedActions foreach {
      case removedFile: RemoveFile =>
        numRemoved += 1
        // Removes without a recorded size count toward the file total but add 0 bytes, so a
        // 10-byte remove plus an unsized one gives 2 files and 10 bytes.
        removedBytes += removedFile.size.getOrElse(0L)
      case _ =>
    }

    // Commits that remove nothing send no removal metric.
    if (numRemoved > 0) {
      spark.sharedState.macClient.updateRemovedDataMetric(
        table.tableId.get,
        table.qualifiedName,
        numRemoved,
        removedBytes)
    }
  }

}
