/*
 * Builds LowShuffleMergeStats from named SQL metrics, deletion vector stats, a file size tuning
 * result and an optional split size, and checks which fields are copied, renamed, made optional or
 * derived. metrics creates each SQLMetric on the session's context and sets its value. required
 * supplies the counters every record needs, numbered 1 to 9, so each asserted field shows which
 * metric it came from.
 */
package com.nortevik.sql.transaction.tahoe.commands.merge

import com.nortevik.sql.transaction.tahoe.FileSizeAutoTuner.TuningResult
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.{BitmapFilterStats, JsonUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.TargetFileSizeOption
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}

/**
 * The usage-log record of a low-shuffle MERGE built from the command's SQL metrics.
 */
class LowShuffleMergeStatsSuite {

  /**
   * A local two-thread session with the UI off, requested each time a session or context is
   * needed.
   */
  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("LowShuffleMergeStatsSuite")
    .set("spark.ui.enabled", "false"))

  /**
   * Each metric is created on the session's context and set to the given value. The map key is the
   * name the stats look the metric up by.
   */
  private def metrics(values: (String, Long)*): Map[String, SQLMetric] = {
    val sc = session().sparkContext
    values.map { case (name, value) =>
      val metric = SQLMetrics.createMetric(sc, name)
      metric.set(value)
      name -> metric
    }.toMap
  }

  private val required = Seq("findNotMatchedRowsTimeMs" -> 1L, "writeUnmodifiedTimeMs" -> 2L,
    "writeModifiedTimeMs" -> 3L, "cleanupTempDeletionVectorsTimeMs" -> 4L,
    "numTargetFilesSkippedDuringWriteUnmodified" -> 5L,
    "numEmptyTargetFilesSkippedDuringWriteUnmodified" -> 6L,
    "numUnchangedTargetFilesSkippedDuringWriteUnmodified" -> 7L,
    "numTargetFilesMixedIntoWriteModified" -> 8L, "estNumTargetBytesMixedIntoWriteModified" -> 9L)

  /**
   * Passed in as is; the record must hold this same value.
   */
  private val dvStats = BitmapFilterStats(2L, 1L, 10L, 100L)

  @Test
  def buildsTheRecordFromTheMetrics(): Unit = {
    // A fixed tuning result carrying a max file size of 4096 in its config map. The record takes
    // its target file size from that value.
    val tuning = TuningResult(TuningResult.TUNING_TYPE_FIXED,
      Map(DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE.key -> "4096"))
    val splitTo = Some(TargetFileSizeOption.SplitTo(2048L, keepSequential = true))
    // Adds numTargetDeletionVectorsAdded but not the Removed counter, so one optional field is set
    // and the other is None.
    val stats = LowShuffleMergeStats(session(),
      metrics(required :+ ("numTargetDeletionVectorsAdded" -> 3L): _*),
      dvStats, tuning, splitTo, isPartitioned = false)

    assertEquals(1L, stats.findNotMatchedRowsTimeMs)
    // Some fields are renamed: metric 5, numTargetFilesSkippedDuringWriteUnmodified, becomes
    // numberOfFilesSkippedDuringWriteUnmodified, and metric 9 becomes
    // estimatedNumberOfTargetBytesMixedIntoWriteModified.
    assertEquals(5L, stats.numberOfFilesSkippedDuringWriteUnmodified)
    assertEquals(6L, stats.numberOfEmptyFilesSkippedDuringWriteUnmodified)
    assertEquals(9L, stats.estimatedNumberOfTargetBytesMixedIntoWriteModified)
    assertEquals(dvStats, stats.deletionVectorStats)
    assertEquals(splitTo, stats.writeUnmodifiedTargetSizeOption)
    // The target file size is the tuned one.
    assertEquals(4096L, stats.targetTableTargetFileSize)
    // Partition counters are left out of an unpartitioned merge's record.
    assertEquals(None, stats.targetPartitionsWithUnmodifiedRewrites)
    // Deletion-vector counters are there only when recorded.
    assertEquals(Some(3L), stats.numTargetDeletionVectorsAdded)
    assertEquals(None, stats.numTargetDeletionVectorsRemoved)
    // The JSON uses the record's field names, so counter 5 appears under its new name.
    val json = JsonUtils.toJson(stats)
    assertTrue(json.contains("\"numberOfFilesSkippedDuringWriteUnmodified\":5"), json)
  }

  @Test
  def aPartitionedMergeNeedsItsPartitionCounters(): Unit = {
    val untuned = TuningResult(TuningResult.TUNING_TYPE_NONE, Map.empty)
    // A partitioned merge without the two partition counters fails with NoSuchElementException,
    // the exception a Map lookup of a missing key throws.
    assertThrows(classOf[NoSuchElementException], () => LowShuffleMergeStats(session(),
      metrics(required: _*), dvStats, untuned, None, isPartitioned = true))

    // With both partition counters present, 11 and 12 fill the optional partition fields.
    val stats = LowShuffleMergeStats(session(), metrics(required ++ Seq(
      "numTargetPartitionsWithUnmodifiedRewrites" -> 11L,
      "numTargetPartitionsWithFilesMixedIntoWriteModified" -> 12L): _*),
      dvStats, untuned, None, isPartitioned = true)
    assertEquals(Some(11L), stats.targetPartitionsWithUnmodifiedRewrites)
    assertEquals(Some(12L), stats.numberOfTargetPartitionsWithFilesMixedIntoWriteModified)
    // Untuned, the target file size is the session's.
    assertEquals(session().sessionState.conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE),
      stats.targetTableTargetFileSize)
  }
}
