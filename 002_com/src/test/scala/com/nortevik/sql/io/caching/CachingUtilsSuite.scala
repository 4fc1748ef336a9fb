/*
 * Tests the disk manager's file layout for an entry id and when a cached file needs invalidation,
 * given the driver's modification time in the conf. It also tests which paths may be cached and
 * the process liveness check.
 */
package com.nortevik.sql.io.caching

import java.io.File
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The disk manager maps an entry id onto a hex subdirectory file, and the driver's modification
 * times tell executors which cached files to drop.
 */
class CachingUtilsSuite {

  @Test
  def entryIdMapsOntoHexSubdirectories(): Unit = {
    val tmp = Files.createTempDirectory("cache-disk").toFile
    // Id 0x1234 maps to 34/12/0000000000001234: the low byte, then the next byte, then the id as
    // sixteen hex digits.
    val manager = new CacheDiskManager(Array(tmp), 2)
    assertEquals(
      new File(tmp, s"34${File.separator}12${File.separator}0000000000001234"),
      manager.getFile(0x1234L))
    // The ff/ff directory exists right after construction, before any file is requested.
    assertTrue(new File(tmp, "ff/ff").isDirectory)
  }

  @Test
  def newerDriverTimestampInvalidatesCachedFile(): Unit = {
    val path = new Path("/tmp/t/part-0.parquet")
    val conf = new Configuration(false)
    assertFalse(CachingUtils.cachedFileNeedsInvalidation(conf, path, 100L))
    // The key is the prefix plus the file name alone, and the value is the driver's modification
    // time.
    conf.set(s"${CachingUtils.PROACTIVE_INVALIDATION_PREFIX}.part-0.parquet", "200")
    assertTrue(CachingUtils.cachedFileNeedsInvalidation(conf, path, 100L))
    assertFalse(CachingUtils.cachedFileNeedsInvalidation(conf, path, 200L))
    // A cached time newer than the driver's throws instead of returning false.
    assertThrows(classOf[IllegalStateException],
      () => CachingUtils.cachedFileNeedsInvalidation(conf, path, 300L))
  }

  @Test
  def fixedCredentialPathsAndBlacklistedPathsAreNotCached(): Unit = {
    assertTrue(CachingUtils.shouldCachePath(new Path("s3a://b/f"), "s3,dbfs", "dbfs", null))
    // A scheme starting with fcfs is refused even though fcfs is in the prefix list.
    assertFalse(CachingUtils.shouldCachePath(new Path("fcfs-s3a://b/f"), "s3,fcfs", "dbfs", null))
    // A path containing the blacklist entry /tmp/ is refused.
    assertFalse(CachingUtils.shouldCachePath(new Path("s3a://b/tmp/f"), "s3", "dbfs", "/tmp/"))
    // A path without a scheme is cached when the blacklist is empty.
    assertTrue(CachingUtils.shouldCachePath(new Path("/x/f"), "s3,dbfs", "dbfs", ""))
  }

  @Test
  def theRunningProcessIsAlive(): Unit = {
    assertTrue(CachingUtils.isProcessAlive(ProcessHandle.current().pid()))
  }
}
