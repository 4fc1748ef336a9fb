package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.transaction.tahoe.{OptimisticTransactionImpl, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.Action

import org.apache.spark.sql.SparkSession

/**
 * Work done after a transaction committed, such as telling the catalog or a service about the new
 * version. A hook's failure does not undo the commit.
 */
trait PostCommitHook {

  /** The name of the hook, used in logs and events. */
  val name: String

  /**
   * Runs the hook once `txn` committed `committedActions` as `committedVersion`, of which
   * `postCommitSnapshot` is the snapshot.
   */
  def run(
      spark: SparkSession,
      txn: OptimisticTransactionImpl,
      committedVersion: Long,
      postCommitSnapshot: Snapshot,
      committedActions: Seq[Action]): Unit
}
