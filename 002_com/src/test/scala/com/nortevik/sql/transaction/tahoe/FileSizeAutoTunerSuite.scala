/*
 * Tests file-size tuning. A table's target size property, its auto-compaction mode, session
 * settings and the operations in its recent commits decide which tuned values apply. Tables are
 * created through the helpers, properties are set by a SET TBLPROPERTIES commit, and `tune` is
 * then asked for the effective conf values. Session settings are applied only inside `withConfs`
 * and are removed afterwards. The last test checks the size formula directly with worked numbers.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.FileSizeAutoTuner.TuningResult
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.OptimizeTestTables
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}

/**
 * File sizes tuned by [[FileSizeAutoTuner]] from a table's properties, the session's settings and
 * the table's recent commits.
 */
class FileSizeAutoTunerSuite {

  /**
   * One mebibyte in bytes; the expected sizes below are written in these units.
   */
  private val MiB = 1024L * 1024

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("FileSizeAutoTunerSuite")
    .set("spark.ui.enabled", "false"))

  /**
   * Each call writes a new 100-row table, so version 0 is a WRITE commit.
   */
  private def newTable(): (SparkSession, DeltaLog) = {
    val spark = session()
    val path = new File(Files.createTempDirectory("delta-tuner").toFile, "t").getPath
    spark.range(100).write.format("delta").save(path)
    (spark, DeltaLog.forTable(spark, path))
  }

  /**
   * Replaces the whole configuration with the given pairs, so properties from an earlier call are
   * lost; the legacy case therefore repeats the target size.
   */
  private def setProperties(log: DeltaLog, properties: (String, String)*): Unit = {
    val txn = log.startTransaction()
    txn.commit(Seq(txn.metadata.copy(configuration = properties.toMap)),
      DeltaOperations.SetTableProperties(properties.toMap))
  }

  /**
   * Sets the settings, runs the block, then removes them with unset. An unset does not bring back
   * a value set before the call.
   */
  private def withConfs[T](confs: (String, String)*)(f: => T): T = {
    val spark = session()
    confs.foreach { case (k, v) => spark.conf.set(k, v) }
    try f finally confs.foreach { case (k, _) => spark.conf.unset(k) }
  }

  @Test
  def optimizeCompactsToTheTargetFileSizeOfTheTable(): Unit = {
    val spark = session()
    val dir = OptimizeTestTables.newTable(spark, "delta-tuned-optimize", 6)
    // Sets the target to 2.5 times the largest file, so two files fit in one output file but three
    // do not.
    val largest = DeltaLog.forTable(spark, dir).update().allFiles.collect().map(_.size).max
    // Room for two of the table's files in each output file, not for three.
    spark.sql(s"ALTER TABLE tahoe.`$dir` SET TBLPROPERTIES " +
      s"('${DeltaConfigs.TARGET_FILE_SIZE.key}' = '${largest * 5 / 2}')")
    spark.sql(s"OPTIMIZE delta.`$dir`")
    // Pairs of input files make 3 output files.
    assertEquals(3L, DeltaLog.forTable(spark, dir).update().numOfFiles)
    // Compaction keeps the rows the same.
    assertEquals((0L until 60L).toSeq, OptimizeTestTables.ids(spark, dir))
  }

  @Test
  def aTargetFileSizeOfTheTableFixesTheSizes(): Unit = {
    val (spark, log) = newTable()
    setProperties(log, DeltaConfigs.TARGET_FILE_SIZE.key -> "100mb")
    // An explicit target size makes the tuning type FIXED.
    val result = FileSizeAutoTuner.tune(spark, log.update())
    assertEquals(TuningResult.TUNING_TYPE_FIXED, result.tuningType)
    // Auto compaction keeps its 128 MiB default as the cap: the target is below it.
    assertEquals(Some(100 * MiB), result.getConf(spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_FILE_SIZE))
    // The minimum for auto compaction is half of the target: 50 MiB.
    assertEquals(Some(50 * MiB), result.getConf(spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE))
    // Twice the target is 200 MiB; the session's 128 MiB bin is smaller and stays.
    assertEquals(128L, result.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE))

    // Legacy auto compaction (`true`) compacts to the target on both bounds.
    setProperties(log, DeltaConfigs.TARGET_FILE_SIZE.key -> "100mb",
      DeltaConfigs.AUTO_COMPACT.key -> "true")
    // With legacy auto compaction, the minimum is the full target, 100 MiB.
    val legacy = FileSizeAutoTuner.tune(spark, log.update())
    assertEquals(Some(100 * MiB), legacy.getConf(spark, DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_FILE_SIZE))
  }

  @Test
  def tablesRewrittenByMergesAreTunedForRewrites(): Unit = {
    val (spark, log) = newTable()
    // A merge operation with no clauses, used only to label the commits.
    val merge = DeltaOperations.Merge(None, None, None, None, Seq.empty, Seq.empty, Seq.empty)
    (1 to 4).foreach { i =>
      // Versions 1 to 4 are all merges.
      log.startTransaction().commit(
        Seq(AddFile(s"m$i", Map.empty, 1L, 1L, dataChange = true)), merge)
    }
    // A history size of 4 covers exactly the four merge commits.
    withConfs(
        DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT.key -> "true",
        DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE.key -> "4") {
      val rewrites = FileSizeAutoTuner.tune(spark, log.update(), allowRewriteAutoDetection = true)
      assertTrue(rewrites.tunedForRewrites)
      // Tuning for rewrites moves the optimize bounds to 256 MiB and 128 MiB.
      assertEquals(256 * MiB, rewrites.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE))
      assertEquals(128 * MiB, rewrites.getConf(spark, DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE))
      // Without leave to look at the history nothing is tuned.
      assertEquals(TuningResult.TUNING_TYPE_NONE, FileSizeAutoTuner.tune(spark, log.update()).tuningType)
    }
    // Plain writes in the window: not rewrite-heavy.
    (1 to 4).foreach(_ => spark.range(1).write.format("delta").mode("append")
      .save(log.dataPath.toString))
    withConfs(
        DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT.key -> "true",
        DeltaSQLConf.DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE.key -> "4") {
      // The last four commits are now appends, so the window no longer counts as rewrite-heavy.
      assertFalse(FileSizeAutoTuner.tune(spark, log.update(), allowRewriteAutoDetection = true)
        .tunedForRewrites)
    }
  }

  @Test
  def commitsAreClassifiedByTheirOperation(): Unit = {
    val (spark, log) = newTable()
    // Version 1 changes only properties.
    setProperties(log, "k" -> "v")
    val hadoopConf = log.newDeltaHadoopConf()
    // The save that created the table is classed as a WRITE.
    assertEquals(Some("WRITE"), FileSizeAutoTuner.getDataChangeOpName(log, 0L, hadoopConf))
    // A commit that changes no data has no data-changing operation.
    assertEquals(None, FileSizeAutoTuner.getDataChangeOpName(log, 1L, hadoopConf))
  }

  @Test
  def theTableSizeIsSpreadOverTheTargetNumberOfFiles(): Unit = {
    // 10e9 bytes over 100 files is 1e8 per file, which is capped at the 50e6 maximum for both
    // values.
    assertEquals(FileSizeAutoTuner.AutoTunedOptimizeFileSize(50000000L, 50000000L),
      FileSizeAutoTuner.calculateAutoTunedOptimizeFileSizes(10e9.toLong, 100, 50e6.toLong, 1e6.toLong))
    // 4e8 over 100 files is 4e6, which lies inside 1e6..50e6; the second value is half of it, 2e6.
    assertEquals(FileSizeAutoTuner.AutoTunedOptimizeFileSize(4000000L, 2000000L),
      FileSizeAutoTuner.calculateAutoTunedOptimizeFileSizes(4e8.toLong, 100, 50e6.toLong, 1e6.toLong))
    // Small tables stay at the minimum.
    assertEquals(FileSizeAutoTuner.AutoTunedOptimizeFileSize(1000000L, 1000000L),
      FileSizeAutoTuner.calculateAutoTunedOptimizeFileSizes(1000L, 100, 50e6.toLong, 1e6.toLong))
  }
}
