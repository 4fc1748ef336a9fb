package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, CommitInfo, FileAction,
  Metadata, Protocol, RemoveFile}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

/**
 * What the conflict check knows of the transaction that tries to commit: the actions it commits
 * (its commit info apart), and the metadata and protocol it writes with.
 */
case class CurrentTransactionInfoEdge(
    actions: Seq[Action],
    commitInfo: Option[CommitInfo],
    metadata: Metadata,
    protocol: Protocol) {

  /** The paths of the files that the transaction removes. */
  lazy val removedPaths: Set[String] = actions.collect { case r: RemoveFile => r.path }.toSet

  /** Whether the transaction only rearranges the table's rows, as a compaction does. */
  lazy val isDataReorgTxn: Boolean = ConflictCheckerEdge.isDataReorg(actions)
}

/** The actions of the commit that won the version `commitVersion` of the table. */
case class WinningCommitSummaryEdge(actions: Seq[Action], commitVersion: Long) {

  lazy val commitInfo: Option[CommitInfo] = actions.collectFirst { case c: CommitInfo => c }

  lazy val removedFiles: Seq[RemoveFile] = actions.collect { case r: RemoveFile => r }

  /** The files that the commit added, by path. */
  lazy val addedFilePathToActionMap: Map[String, AddFile] =
    actions.collect { case a: AddFile => a.path -> a }.toMap

  /** Whether the commit only rearranged the table's rows, as a compaction does. */
  lazy val isDataReorgTxn: Boolean = ConflictCheckerEdge.isDataReorg(actions)
}

object ConflictCheckerEdge {

  /** Whether `commitInfo` is that of an OPTIMIZE that Z-orders the files it rewrites. */
  def transactionIsZOrder(commitInfo: CommitInfo): Boolean =
    commitInfo.operation == DeltaOperations.OPTIMIZE_OPERATION_NAME &&
      Option(commitInfo.operationParameters).flatMap(_.get("zOrderBy"))
        .exists(JsonUtils.fromJson[Seq[String]](_).nonEmpty)

  /**
   * Whether `actions` add or remove files and none of them changes data: they only rearrange
   * the rows, as a compaction or a purge does.
   */
  def isDataReorg(actions: Seq[Action]): Boolean = {
    val fileActions = actions.collect { case f: FileAction => f }
    fileActions.nonEmpty && fileActions.forall(!_.dataChange)
  }
}
