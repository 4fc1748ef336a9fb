/*
 * Tests CacheDataSerializer, which writes a remote result-cache entry as JSON bytes and reads it
 * back into an equal CacheData, for both inline and cloud result metadata.
 */
package org.apache.spark.sql.execution.qrc.remotecache

import java.time.Instant

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * The metadata files of the remote result cache: JSON that reads back to the same entry.
 */
class CacheDataSerializerSuite {

  private val tables = Map(TableIdentifier("t", Some("db")) -> 3L, TableIdentifier("u") -> 0L)

  @Test
  def inlineAndCloudMetadataRoundTrip(): Unit = {
    val inline = CacheData(
      CacheData.InlinedResultMetadata(Some("results/a"), Seq(CacheData.ArrowBatchMetadata(2, 3, 4))),
      tables, 17L, Instant.ofEpochMilli(1234), "group")
    assertEquals(inline, CacheDataSerializer.deserialize(CacheDataSerializer.serialize(inline)))
    val cloud = inline.copy(resultMetadata =
      CacheData.CloudResultMetadata(Seq(CacheData.CloudFileMetadata("f", 1, 2L, 3L))))
    assertEquals(cloud, CacheDataSerializer.deserialize(CacheDataSerializer.serialize(cloud)))
    val json = new String(CacheDataSerializer.serialize(cloud), "UTF-8")
    // The kind of metadata is written as a resultType field, "cloud" here, in spaced
    // pretty-printed form.
    assertTrue(json.contains("\"resultType\" : \"cloud\""), json)
  }
}
