package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.transaction.tahoe.{OptimisticTransactionImpl, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile}
import com.nortevik.sql.transaction.tahoe.commands.optimize.{OptimizeContext, OptimizeRunner}

import org.apache.spark.sql.SparkSession

/**
 * Auto compaction run after a commit whatever the table's or the session's auto compaction
 * setting: the small files of the partitions the commit added files to are compacted, as auto
 * compaction compacts them.
 */
object ForceAutoCompact extends PostCommitHook {

  override val name: String = "Force Auto Compact"

  override def run(
      spark: SparkSession,
      txn: OptimisticTransactionImpl,
      committedVersion: Long,
      postCommitSnapshot: Snapshot,
      committedActions: Seq[Action]): Unit = {
    val partitions = committedActions.collect { case a: AddFile => a.partitionValues }.toSet
    if (partitions.nonEmpty) {
      val compactTxn = txn.deltaLog.startTransaction(Some(postCommitSnapshot))
      new OptimizeRunner(
        spark,
        compactTxn,
        zOrderBy = Nil,
        partitionPredicates = Nil,
        metrics = Map.empty,
        OptimizeContext(
          isAutoCompact = true,
          parentTxnRuntimeMs = 0L,
          allowedPartitions = partitions)).runAndReturnMetrics()
    }
  }
}
