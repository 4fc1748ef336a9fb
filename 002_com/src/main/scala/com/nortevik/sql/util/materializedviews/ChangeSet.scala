package com.nortevik.sql.util.materializedviews

import com.nortevik.sql.transaction.tahoe.{DeltaLog, OptimisticTransaction}
import org.apache.spark.util.ClockEdge.SystemClock

/**
 * Captures the set of changes to Delta tables since a previous Delta version.
 * @param changes The map of [[DeltaLog]] and the changes to the Delta Log
 *                since a certain version. See [[TableChanges]].
 * @param provenanceWithDeltaLog [[MVProvenanceWithDeltaLog]] storing [[MVProvenance]] from last commit
 *                              and [[DeltaLog]] and current version of the MV.
 */
case class ChangeSet(
    changes: Map[DeltaLog, TableChanges],
    provenanceWithDeltaLog: MVProvenanceWithDeltaLog) {
  /** Builds the new MVProvenance for a ChangeSet.
   *
   * @param runtimeVersion Current runtime version.
   * @param queryFingerprint Current query fingerprint.
   * @return The provenance with every input advanced to the end version of its changes.
   */
  def getNewMaterializationProvenance(
      runtimeVersion: RuntimeVersion,
      queryFingerprint: QueryFingerprint
  ): MaterializationProvenance = {
    val inputDeltaVersions = provenanceWithDeltaLog.provenance.inputVersions.map { input =>
      require(input.version.nonEmpty)
      require(input.logId.nonEmpty)
      val deltaLogChangeListTuple = changes.find {
        // The logId is matched against the table id ignoring case.
        case (deltaLog, _) => deltaLog.tableId.equalsIgnoreCase(input.logId.get)
      }
      input.copy(
        version = Option(deltaLogChangeListTuple.map(_._2.endVersion).get),
        path = Option(
          deltaLogChangeListTuple.map(_._1.dataPath.toUri.getPath).getOrElse(input.path.getOrElse("")))
      )
    }
    MVProvenance.createVersionedMaterializationProvenance(
      runtimeVersion,
      inputDeltaVersions,
      queryFingerprint)
  }

  /**
   * Provides a transaction object to be used to commit to the target table of
   * materialized view.
   */
  def getTransactionForCommit: OptimisticTransaction = {
    val deltaLog = provenanceWithDeltaLog.targetDeltaLog
    // The snapshot is pinned at the recorded target version, not the latest, so the transaction
    // starts from the version the MV was read at.
    val snapshot = deltaLog.getSnapshotAt(provenanceWithDeltaLog.targetDeltaLogVersion)
    val clock = new SystemClock
    new OptimisticTransaction(provenanceWithDeltaLog.targetDeltaLog, snapshot)(clock)
  }
}

object ChangeSet {

  /**
   * Construct the set of changes all Delta tables have gone throgh since the last provenance.
   * This interface is used for incremental view maintenance.
   * @param lastProvenance The base [[MVProvenanceWithDeltaLog]].
   * @param logIdToDeltaLogMap the mapping between table id and current [[DeltaLog]].
   * @return [[ChangeSet]]
   */
  def apply(
      lastProvenance: MVProvenanceWithDeltaLog,
      logIdToDeltaLogMap: Map[String, DeltaLog]): ChangeSet = {
    val changes = lastProvenance.provenance.inputVersions.map { inputVersion =>
      convertInputDeltaVersionToChangeList(inputVersion, logIdToDeltaLogMap)
    }.toMap
    ChangeSet(changes, lastProvenance)
  }

  /**
   * Construct the set of changes all Delta tables have gone throgh since the last provenance.
   * This interface is used for updating MV provenance.
   *
   * @param logIdToDeltaLogMap the mapping between table id and current [[DeltaLog]].
   * @return [[ChangeSet]]
   */
  def apply(
      logIdToDeltaLogMap: Map[String, DeltaLog],
      deltaLog: DeltaLog,
      runtimeVersion: RuntimeVersion,
      queryFingerprint: QueryFingerprint): ChangeSet = {
    val inputDeltaVersions = logIdToDeltaLogMap.map {
      case (logId, deltaLog) =>
        val path = deltaLog.dataPath.toUri.getPath
        // Every input is given version -1, whatever the table's current version is.
        InputDeltaVersion(Option(logId), Option(path), version = Option(-1L))
    }.toSeq
    val lastProvenance = MVProvenance.createVersionedMaterializationProvenance(
      runtimeVersion,
      inputDeltaVersions,
      queryFingerprint)
    ChangeSet(
      MVProvenanceWithDeltaLog(lastProvenance, deltaLog, deltaLog.update().version),
      logIdToDeltaLogMap)
  }

  private def convertInputDeltaVersionToChangeList(
      inputDeltaVersion: InputDeltaVersion,
      tableIdToDeltaLogMap: Map[String, DeltaLog],
   ): (DeltaLog, TableChanges) = {
    require(inputDeltaVersion.logId.nonEmpty)
    val logId = inputDeltaVersion.logId.get
    if(!tableIdToDeltaLogMap.contains(logId)) {
      throw new IllegalArgumentException(s"Missing logId:$logId in tableIdToDeltaLogMap.")
    }
    val deltaLog = tableIdToDeltaLogMap(logId)
    // This throws if the input has no version; unlike logId, this is not checked with require
    // first.
    val startVersion = inputDeltaVersion.version.get
    // update() refreshes the log first, so the end version is the newest commit at the time this
    // runs, not the cached one.
    val endVersion = deltaLog.update().version
    val changeListOpt = TableChanges(deltaLog, startVersion, endVersion)
    deltaLog -> changeListOpt
  }

}
