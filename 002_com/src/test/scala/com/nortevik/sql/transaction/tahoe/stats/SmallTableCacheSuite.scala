package com.nortevik.sql.transaction.tahoe.stats

import java.io.File
import java.nio.file.Files

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.stats.SmallTableCache.DatasetRefCacheWithWeight
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/**
 * The files of the latest snapshot of a table, kept for the scans of later queries of that
 * snapshot, in a cache bounded by the entries' total weight.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SmallTableCacheSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
  }

  private def newTable(): String = {
    val path = new File(Files.createTempDirectory("small-table").toFile, "t").getPath
    spark.range(4).write.format("delta").save(path)
    path
  }

  /** The scan that the session prepared for a query of the table at `path`. */
  private def preparedScan(path: String): DeltaScan =
    spark.read.format("delta").load(path).queryExecution.optimizedPlan.collectFirst {
      case LogicalRelation(HadoopFsRelation(index: PreparedDeltaFileIndex, _, _, _, _, _), _, _, _) =>
        index.preparedScan
    }.get

  @Test
  def laterQueriesOfASnapshotFindItsFilesInTheCache(): Unit = {
    val path = newTable()
    val first = preparedScan(path)
    assertTrue(first.usingSmallTableCache)
    assertFalse(first.smallTableCacheHit)
    assertTrue(preparedScan(path).smallTableCacheHit)

    // A commit installs a new snapshot, whose files are not cached yet; the old entry is dropped.
    spark.range(4, 6).write.format("delta").mode("append").save(path)
    val afterAppend = preparedScan(path)
    assertFalse(afterAppend.smallTableCacheHit)
    assertEquals(first.version + 1, afterAppend.version)
    val cache = SmallTableCache.getOrCreateCache(spark.sessionState.conf)
    assertNull(cache.getIfPresent(first.scannedSnapshot -> false))

    DeltaLog.clearCache()
    assertNull(cache.getIfPresent(afterAppend.scannedSnapshot -> false))
  }

  @Test
  def anEntryHeavierThanTheCacheIsEvicted(): Unit = {
    val snapshot = DeltaLog.forTable(spark, newTable()).update()
    val cache = SmallTableCache.getOrCreateCache(spark.sessionState.conf)
    val heavier = spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_SMALLTABLE_CACHE_SIZE) + 1
    val records = TestUsageLogging.captureUsage(spark.sparkContext) {
      cache.put(snapshot -> true, DatasetRefCacheWithWeight(spark.range(3).toDF(), heavier.toInt))
    }
    assertNull(cache.getIfPresent(snapshot -> true))
    assertTrue(records.exists(_.tags.get(TagDefinitions.TAG_OP_TYPE)
      .contains("delta.smallTableCache.sizeBasedEviction")), records.toString)
  }
}
