/*
 * Two round-trip tests write a DataFrame in the memcache format to a temp path, read it back in
 * the same session and compare the results. The first also checks that a write fills
 * MemCacheFileFormat.cached and that cleanup empties it. Because those batches sit in a JVM-wide
 * object, both tests call cleanup so later tests start with it empty. Each test starts its own
 * session, then stops it and deletes the temp dir in finally.
 */
package com.nortevik.sql.io.memcache

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The memcache format keeps written rows as column batches in the JVM, reads them back as such,
 * and forgets them on cleanup; the program's sessions find it by its short name, as the services
 * file registers it.
 */
class MemCacheFileFormatSuite {

  @Test
  def writesAndReadsBackTheCachedBatches(): Unit = {
    val dir = Files.createTempDirectory("memcache").toFile
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "MemCacheFileFormatSuite")
    try {
      val path = new File(dir, "t").getPath
      val format = "memcache"
      // coalesce(1) makes a single task write all 100 rows.
      spark.range(0, 100).selectExpr("id", "id * 2 AS twice").coalesce(1)
        .write.format(format).option("batchSize", "16").save(path)
      assertFalse(MemCacheFileFormat.cached.isEmpty)

      val read = spark.read.format(format).load(path)
      assertEquals(100L, read.count())
      // sum of twice is 2 × (0 + 1 + … + 99) = 2 × 4950 = 9900.
      assertEquals(2L * 4950, read.selectExpr("sum(twice)").head.getLong(0))

      MemCacheFileFormat.cleanup()
      assertTrue(MemCacheFileFormat.cached.isEmpty)
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }

  @Test
  def nestedDecimalAndNullValuesAreReadBackAsWritten(): Unit = {
    val dir = Files.createTempDirectory("memcache-nested").toFile
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "MemCacheFileFormatSuite")
    try {
      val path = new File(dir, "t").getPath
      // The rows cover a top-level null in every column, a null inside an array and inside a
      // struct, an empty array and map, and negative decimals.
      val written = spark.sql(
        """SELECT * FROM VALUES
          |  (1, 'a', 12.34BD, 123456789012345.67BD, named_struct('x', 1, 'y', 'p'),
          |    array(1, null, 3), map('k', 1)),
          |  (2, null, null, null, null, null, null),
          |  (3, 'c', -0.50BD, -1.00BD, named_struct('x', null, 'y', 'q'), array(), map())
          |  AS t(i, s, d, w, st, a, m)""".stripMargin)
        .selectExpr("i", "s", "CAST(d AS DECIMAL(10,2)) AS d", "CAST(w AS DECIMAL(20,2)) AS w",
          "st", "a", "m")
        .coalesce(1)
      written.write.format("memcache").save(path)

      val read = spark.read.format("memcache").load(path)
      assertEquals(written.schema.simpleString, read.schema.simpleString)
      // Rows are compared in order by their text, which covers nested rows, arrays, maps and
      // decimal scale in one check.
      assertEquals(written.collect().toSeq.map(_.toString), read.collect().toSeq.map(_.toString))
      MemCacheFileFormat.cleanup()
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}
