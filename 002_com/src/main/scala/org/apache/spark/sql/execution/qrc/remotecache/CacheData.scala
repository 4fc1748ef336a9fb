/*
 * Holds the record describing one cached query result, stored as JSON through Jackson. The result
 * metadata is polymorphic: a "resultType" property written alongside it records which of the two
 * subclasses was used, and reading picks the subclass from that property.
 */
package org.apache.spark.sql.execution.qrc.remotecache

import java.time.Instant

import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * The tableVersions map has its own serializer and deserializer because its keys are
 * TableIdentifier values rather than plain strings.
 */
private case class CacheData(
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "resultType")
    @JsonSubTypes(
      Array(
        new Type(value = classOf[CacheData.InlinedResultMetadata], name = "inline"),
        new Type(value = classOf[CacheData.CloudResultMetadata], name = "cloud")))
    resultMetadata: CacheData.ResultMetadata,
    @JsonSerialize(using = classOf[TableIdentifierMapSerializer])
    @JsonDeserialize(using = classOf[TableIdentifierMapDeserializer])
    tableVersions: Map[TableIdentifier, Long],
    executionDuration: Long,
    createdAt: Instant,
    jobGroupId: String)

private object CacheData {
  case class ArrowBatchMetadata(numRows: Int, compressedBytes: Int, uncompressedBytes: Int)
  case class CloudFileMetadata(
      filePath: String,
      numRows: Int,
      compressedBytes: Long,
      uncompressedBytes: Long
  )

  /**
   * Being sealed, ResultMetadata has only the two subclasses below, one for each "resultType"
   * name.
   */
  sealed abstract class ResultMetadata
  case class InlinedResultMetadata(
      filePath: Option[String],
      batchMetadata: Seq[ArrowBatchMetadata]
  ) extends ResultMetadata
  case class CloudResultMetadata(cloudFiles: Seq[CloudFileMetadata]) extends ResultMetadata
}
