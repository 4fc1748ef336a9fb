/*
 * Turns a checkpoint summary into DeltaCheckpointAttributes for storage. The checkpoint metadata
 * is stored as JSON, with a checksum only when the caller asks for one. The file list is stored as
 * JSON in the key-value map, next to the supported cache data version.
 */
package com.nortevik.sql.transaction.tahoe

import com.fasterxml.jackson.annotation.JsonIgnore

import com.nortevik.sql.transaction.tahoe.storage.DeltaCheckpointAttributes
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

/**
 * Delta checkpoint summary file's content.
 *
 * @param checkpointFiles The Delta checkpoint's files.
 * @param checkpointMetadata The Delta checkpoint's metadata.
 */
case class DeltaCheckpointSummary(
  checkpointFiles: Seq[SerializableFileStatus],
  checkpointMetadata: CheckpointMetaData) {

  /**
   * Jackson ignores this conversion method when it serializes the summary.
   */
  @JsonIgnore
  def toDeltaCheckpointAttributes(addChecksumInCheckpointMetadata: Boolean)
    : DeltaCheckpointAttributes = {
    // The version comes from the metadata itself, so it always matches the serialized metadata.
    val checkpointMetadataJson =
      CheckpointMetaData.serializeToJson(checkpointMetadata, addChecksumInCheckpointMetadata)
    new DeltaCheckpointAttributes(
      version = checkpointMetadata.version,
      jsonSerializedCheckpointMetadata = checkpointMetadataJson,
      kvMap = Map(
        SnapshotHint.CHECKPOINT_FILES_KEY -> JsonUtils.toJson(checkpointFiles),
        SnapshotHint.CACHE_DATA_VERSION_KEY -> SnapshotHint.SUPPORTED_CACHE_DATA_VERSION.toString
      )
    )
  }
}
