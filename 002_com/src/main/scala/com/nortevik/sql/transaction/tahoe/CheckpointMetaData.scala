package com.nortevik.sql.transaction.tahoe

import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.commons.codec.digest.DigestUtils

/**
 * What the `_last_checkpoint` file tells of the latest checkpoint.
 *
 * @param version the version of the table that the checkpoint holds.
 * @param size the number of actions in the checkpoint.
 * @param parts the number of part files of a multi-part checkpoint; None for a single file.
 * @param checkpointFiles the checkpoint's files, when they are known.
 * @param checksum the MD5 of the JSON of the other fields, when it was written with one.
 */
case class CheckpointMetaData(
    version: Long,
    size: Long,
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    parts: Option[Int] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    sizeInBytes: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    numOfAddFiles: Option[Long] = None,
    checkpointFiles: Option[Seq[SerializableFileStatus]] = None,
    checksum: Option[String] = None)

object CheckpointMetaData {

  /** The JSON of `metadata`; with `addChecksum`, carrying the MD5 of its own JSON. */
  def serializeToJson(metadata: CheckpointMetaData, addChecksum: Boolean): String = {
    val withoutChecksum = metadata.copy(checksum = None)
    if (addChecksum) {
      val checksum = DigestUtils.md5Hex(
        JsonUtils.toJson(withoutChecksum).getBytes(StandardCharsets.UTF_8))
      JsonUtils.toJson(withoutChecksum.copy(checksum = Some(checksum)))
    } else {
      JsonUtils.toJson(withoutChecksum)
    }
  }

  /**
   * Reads the JSON that [[serializeToJson]] wrote. The metadata holds no checkpoint schema, so
   * `respectOnlyTypeChangesForCheckpointSchema` changes nothing here.
   */
  def deserializeFromJson(
      json: String,
      respectOnlyTypeChangesForCheckpointSchema: Boolean): CheckpointMetaData =
    JsonUtils.fromJson[CheckpointMetaData](json)
}
