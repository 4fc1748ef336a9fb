package com.nortevik.sql.rocksdb.serde

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The original path of a file event: under the source's path when the key has the source's
 * prefix, else in the store that the source's queue belongs to, with the bucket rewritten by the
 * prefix map first.
 */
class PathProcessorSuite {

  private def fromQueue(
      bucket: String,
      key: String,
      prefixMap: Map[String, String] = Map.empty,
      sqsUrl: Option[String] = None,
      aqsName: Option[String] = None): String =
    PathProcessor.getOriginalPath(key, bucket, () => "dfs.core.windows.net",
      () => "blob.core.windows.net", isPathProvided = false, keyPrefix = None, path = None,
      prefixMap = prefixMap, providedSqsUrl = sqsUrl, providedAqsName = aqsName,
      providedPubSubSubscription = None, pathType = None)

  @Test
  def keysUnderTheSourcesPrefixGoUnderItsPath(): Unit = {
    assertEquals("s3://bkt/dir/a.json", PathProcessor.getOriginalPath("in/a.json", "in/",
      "s3://bkt/dir"))
    val e = assertThrows(classOf[IllegalArgumentException],
      () => PathProcessor.getOriginalPath("out/a.json", "in/", "s3://bkt/dir"))
    assertTrue(e.getMessage.contains("doesn't have the prefix: in/"), e.getMessage)
  }

  @Test
  def eventsOfAQueueGetTheSchemeOfItsStore(): Unit = {
    assertEquals("s3a://bkt/in/a.json",
      fromQueue("bkt", "in/a.json", sqsUrl = Some("https://sqs.example/q")))
    assertEquals("abfss://cont.dfs.core.windows.net/in/a.json",
      fromQueue("cont", "in/a.json", aqsName = Some("q")))
    assertEquals("s3://other/in/a.json",
      fromQueue("bkt", "in/a.json", prefixMap = Map("bkt/" -> "s3://other/")))
    assertThrows(classOf[IllegalStateException], () => fromQueue("bkt", "in/a.json"))
  }
}
