package com.nortevik.sql.transaction.tahoe

import com.fasterxml.jackson.annotation.JsonIgnore

import com.nortevik.sql.transaction.tahoe.storage.DeltaCommitAttributes
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

/**
 * Delta commit summary file's content.
 *
 * @param version The version of this commit.
 * @param logPath The path of the `_delta_log` directory that contains this commit.
 *                This is used to resolve `deltaFiles`. It is kept as a raw string.
 * @param deltaFiles The delta files contained in this commit. Including:
 *                         - Commit Info File
 *                         - Metadata File
 *                         - Protocol File
 *                         - Metadata File/Protocol File/AddFile/RemoveFile/AddCDCFile etc.
 *                   These files can be used to:
 *                         - Calculate the Protocol
 *                         - Retrieve the latest Metadata
 *                         - Calculate the active fileset
 *                         - Retrieve other related information/action of this commit
 * @param checksumOpt The checksum for state at this version, if the commit summary corresponds
 *                    to a Delta log commit with that information.
 */
case class DeltaCommitSummary(
    version: Long,
    logPath: String,
    deltaFiles: Seq[SerializableFileStatus],
    checksumOpt: Option[VersionChecksum]) {
  /**
   * Excluded from Jackson serialization, so the toJson(this) below writes only the constructor
   * fields.
   */
  @JsonIgnore
  def toDeltaCommitAttributes(): DeltaCommitAttributes = {
    // The whole summary travels as one JSON string under COMMIT_SUMMARY_KEY, tagged with the cache
    // data version. The summary carries no timestamp, so none is set.
    new DeltaCommitAttributes(
      version = version,
      commitTimestampOpt = None,
      kvMap = Map(
        SnapshotHint.COMMIT_SUMMARY_KEY -> JsonUtils.toJson(this),
        SnapshotHint.CACHE_DATA_VERSION_KEY -> SnapshotHint.SUPPORTED_CACHE_DATA_VERSION.toString
      )
    )
  }
}
