/*
 * Pairs a prepared fuzzer operation with the CommitInfo its commit produced, and renders both as
 * one tab-separated line of key=value fields for logging.
 */
package com.nortevik.sql.transaction.tahoe.fuzzer

import com.nortevik.sql.transaction.tahoe.actions.CommitInfo
import com.nortevik.sql.transaction.tahoe.fuzzer.Workload.PreparedOperation

/** Details of a committed operation */
case class CommittedOperationDetails(preparedOperation: PreparedOperation, commitInfo: CommitInfo) {

  override def toString: String = {
    // With more than four entries this is a hash map, so field order in the output need not match
    // this listing.
    Map(
      "commitVersion" -> commitInfo.getVersion,
      "readVersion" -> commitInfo.readVersion,
      "isBlindAppend" -> commitInfo.isBlindAppend,
      "operationName" -> commitInfo.operation,
      "isolationLevel" -> commitInfo.isolationLevel,
      "preparedOperationName" -> preparedOperation.operationName,
      "containsRollbacks" -> commitInfo.rolledBackCommitIds.nonEmpty
    ).map {
      case (k, v) => s"$k=${v.toString}"
    }.mkString("\t")

  }
}
