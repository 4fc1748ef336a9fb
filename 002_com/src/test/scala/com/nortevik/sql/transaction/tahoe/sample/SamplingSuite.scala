package com.nortevik.sql.transaction.tahoe.sample

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog, DeltaTableIdentifier}
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.commands.{CollectTableSample, DropTableSample}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.util.ClockEdge.ManualClock

/**
 * Samples of a table written by [[CollectTableSample]] under `_samples`, dropped by
 * [[DropTableSample]] and cleaned up by [[Sampling.deleteStaleSamples]].
 */
class SamplingSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("SamplingSuite")
    .set("spark.ui.enabled", "false"))

  private def exists(path: String): Boolean = new File(new Path(path).toUri.getPath).exists()

  private def newTable(rows: Long): String = {
    val spark = session()
    val path = new File(Files.createTempDirectory("delta-sample").toFile, "t").getPath
    spark.range(rows).write.format("delta").save(path)
    path
  }

  @Test
  def collectsAndDropsTheSampleOfATable(): Unit = {
    val spark = session()
    val path = newTable(2000)
    val tableId = DeltaTableIdentifier(path = Some(path))
    spark.conf.set(DeltaSQLConf.DELTA_SAMPLE_SIZE.key, "100")
    try {
      assertEquals(Nil, CollectTableSample(tableId).run(spark))
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_SAMPLE_SIZE.key)
    }
    assertTrue(new File(path, "_samples/_last_sample").isFile)

    // A fresh log reads the sample back from `_last_sample`.
    DeltaLog.clearCache()
    val deltaLog = DeltaLog.forTable(spark, path)
    val sample = deltaLog.sampleMetadata.get
    assertEquals(0L, sample.version)
    assertEquals(2000L, sample.tableRows)
    assertEquals(sample.sampleRows, spark.read.parquet(sample.path).count())
    assertTrue(sample.sampleRows > 0 && sample.sampleRows < 2000, s"${sample.sampleRows}")
    assertEquals(Seq("id", "_deltaFilePath"), sample.schema.fieldNames.toSeq)

    DropTableSample(tableId).run(spark)
    assertEquals(None, deltaLog.sampleMetadata)
    assertFalse(new File(path, "_samples/_last_sample").exists())
    // The sample data stays until it is stale.
    assertTrue(new File(new Path(sample.path).toUri.getPath).isDirectory)
  }

  @Test
  def aSmallTableIsSampledWhole(): Unit = {
    val spark = session()
    val path = newTable(10)
    val deltaLog = DeltaLog.forTable(spark, path)
    deltaLog.collectSample(deltaLog.update())
    val sample = deltaLog.sampleMetadata.get
    assertEquals(10L, sample.tableRows)
    assertEquals(10L, sample.sampleRows)
  }

  @Test
  def aPathWithoutATableHasNoSample(): Unit = {
    val spark = session()
    val missing = new File(Files.createTempDirectory("delta-sample").toFile, "none").getPath
    val tableId = DeltaTableIdentifier(path = Some(missing))
    val e = assertThrows(classOf[DeltaAnalysisException],
      () => CollectTableSample(tableId).run(spark))
    assertTrue(e.getMessage.contains("is not a Delta table"), e.getMessage)
    assertThrows(classOf[DeltaAnalysisException], () => DropTableSample(tableId).run(spark))
  }

  @Test
  def staleSamplesAreDeletedButTheActiveOneIsKept(): Unit = {
    val spark = session()
    val path = newTable(10)
    val deltaLog = DeltaLog.forTable(spark, path)
    deltaLog.collectSample(deltaLog.update())
    val first = deltaLog.sampleMetadata.get.path
    Thread.sleep(1100)
    deltaLog.collectSample(deltaLog.update())
    val second = deltaLog.sampleMetadata.get.path
    val metadata = Metadata(
      configuration = Map("delta.sampleRetentionDuration" -> "interval 1 hour"))

    // Within the retention period nothing is stale.
    deltaLog.deleteStaleSamples(metadata)
    assertTrue(exists(first) && exists(second))

    // Two hours on, both samples are past the retention; the newest backs `_last_sample`.
    val later = new ManualClock(System.currentTimeMillis() + 2 * 60 * 60 * 1000L)
    deltaLog.deleteStaleSamples(metadata, later)
    assertFalse(exists(first))
    assertTrue(exists(second))

    // Without an active sample every stale one goes.
    deltaLog.dropSample()
    deltaLog.deleteStaleSamples(metadata, later)
    assertFalse(exists(second))
  }
}
