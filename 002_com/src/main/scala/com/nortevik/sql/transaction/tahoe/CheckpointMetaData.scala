package com.nortevik.sql.transaction.tahoe

import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode,
  JsonSerializer, SerializerProvider}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.commons.codec.digest.DigestUtils

import org.apache.spark.sql.types.{DataType, StructType}

/**
 * What the `_last_checkpoint` file tells of the latest checkpoint.
 *
 * @param version the version of the table that the checkpoint holds.
 * @param size the number of actions in the checkpoint.
 * @param parts the number of part files of a multi-part checkpoint; None for a single file.
 * @param checkpointFiles the checkpoint's files, when they are known.
 * @param checkpointSchema the schema of the checkpoint's files, when it was short enough to keep.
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
    @JsonSerialize(contentUsing = classOf[StructTypeJsonSerializer])
    @JsonDeserialize(contentUsing = classOf[StructTypeJsonDeserializer])
    checkpointSchema: Option[StructType] = None,
    checksum: Option[String] = None)

/** Writes a schema as the JSON object of Spark's schema JSON. */
class StructTypeJsonSerializer extends JsonSerializer[StructType] {
  override def serialize(
      schema: StructType, gen: JsonGenerator, provider: SerializerProvider): Unit =
    gen.writeRawValue(schema.json)
}

/** Reads a schema that [[StructTypeJsonSerializer]] wrote. */
class StructTypeJsonDeserializer extends JsonDeserializer[StructType] {
  override def deserialize(p: JsonParser, ctxt: DeserializationContext): StructType = {
    val tree = p.readValueAsTree[JsonNode]()
    DataType.fromJson(tree.toString).asInstanceOf[StructType]
  }
}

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
