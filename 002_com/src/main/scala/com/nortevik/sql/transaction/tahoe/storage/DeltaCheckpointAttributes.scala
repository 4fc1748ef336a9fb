package com.nortevik.sql.transaction.tahoe.storage

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * What a log store keeps of a table's latest checkpoint: the JSON of its
 * `CheckpointMetaData` as written to `_last_checkpoint`, and the checkpoint files and cache data
 * version in `kvMap`.
 */
case class DeltaCheckpointAttributes(
    version: Long,
    jsonSerializedCheckpointMetadata: String,
    kvMap: Map[String, String]) {

  @JsonIgnore
  def checkpointMetadataJson: String = jsonSerializedCheckpointMetadata

  @JsonIgnore
  def properties: Map[String, String] = kvMap

  /** The version of the format of `kvMap`; 0 when it is not set. */
  @JsonIgnore
  def cacheDataVersion: Long = DeltaCommitAttributes.cacheDataVersion(kvMap)

  /** The number of characters of the keys and values of `kvMap`. */
  @JsonIgnore
  def propertiesLength: Long = kvMap.map { case (k, v) => k.length + v.length }.sum

  /** About how many characters the attributes take once stored. */
  @JsonIgnore
  def approxLength: Long = jsonSerializedCheckpointMetadata.length + propertiesLength
}
