/*
 * Each test calls reset first, because the estimator is a single JVM-wide object whose memory of
 * files seen carries over from earlier calls and tests. The first test plans the same two files
 * three times and reads the low and high ratios the estimator writes onto each partition, with an
 * executor-removal event between the second and third plans. The second test goes through a real
 * Photon Parquet scan: each new physical plan asks the estimator, and the scan's task returns the
 * ratio planned for its partition.
 */
package com.nortevik.sql.io.caching

import java.nio.file.Files

import com.nortevik.photon.{PhotonFileScanRDD, PhotonParquetFileScanExec, PhotonTestSession}
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{FilePartition, PartitionedFile}
import org.apache.spark.sql.execution.datasources.FilePartitionEdge._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The estimator marks a partition whose files were seen before as a repeated read, and the short
 * memory forgets them when an executor is removed. The session's Photon file scans ask it for the
 * partitions they plan.
 */
class RepeatedReadsEstimatorSuite {

  /**
   * New partition objects are built on each call, so a ratio is only ever read from the objects
   * just passed to the estimator, while the paths and sizes stay the same.
   */
  private def partitions(): Seq[FilePartition] = Seq(FilePartition(0, Array(
    PartitionedFile(InternalRow.empty, SparkPath.fromPathString("/tmp/a.parquet"), 0, 100),
    PartitionedFile(InternalRow.empty, SparkPath.fromPathString("/tmp/b.parquet"), 0, 300))))

  @Test
  def secondReadOfTheSameFilesIsExpectedToRepeat(): Unit = {
    RepeatedReadsEstimator.reset()
    val first = partitions()
    RepeatedReadsEstimator.setExpectedRepeatedReadsRatios(first)
    assertEquals(0.0d, first.head.expectedRepeatedReadsLoRatio)
    assertEquals(0.0d, first.head.expectedRepeatedReadsHiRatio)

    val second = partitions()
    RepeatedReadsEstimator.setExpectedRepeatedReadsRatios(second)
    // A tolerance of 0.05 is allowed here, so the second read only has to land near 1.
    assertEquals(1.0d, second.head.expectedRepeatedReadsLoRatio, 0.05d)
    assertEquals(1.0d, second.head.expectedRepeatedReadsHiRatio, 0.05d)

    // After the removal the low ratio falls back to 0 while the high ratio stays near 1, so the
    // removal clears only what the low bound draws on.
    RepeatedReadsEstimator.onExecutorRemoved(null)
    val third = partitions()
    RepeatedReadsEstimator.setExpectedRepeatedReadsRatios(third)
    assertEquals(0.0d, third.head.expectedRepeatedReadsLoRatio)
    assertEquals(1.0d, third.head.expectedRepeatedReadsHiRatio, 0.05d)
  }

  @Test
  def aScanOfFilesScannedBeforeExpectsToRepeatItsReads(): Unit =
    // With adaptive execution on, the executed plan would be an adaptive wrapper whose inner scan
    // collectFirst does not reach.
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "false") { spark =>
      val dir = Files.createTempDirectory("repeated-reads").resolve("t").toString
      spark.range(5).write.parquet(dir)
      RepeatedReadsEstimator.reset()
      // Each call builds a fresh physical plan, so each call is one more planning of the same
      // files.
      def scanRDD() = spark.read.parquet(dir).queryExecution.executedPlan
        .collectFirst { case s: PhotonParquetFileScanExec => s.photonInputRDD }.get
      def plannedRatio(): Double = scanRDD().asInstanceOf[PhotonFileScanRDD]
        .filePartitions.head.expectedRepeatedReadsLoRatio
      // The first plan sees new files and gets 0; the second sees them again and gets about 1.
      assertEquals(0.0d, plannedRatio())
      assertEquals(1.0d, plannedRatio(), 0.05d)
      // The scan's task reads the ratio planned for its partition.
      assertEquals(1.0d, scanRDD().map(_.expectedRepeatedReadsLoRatio).collect().head, 0.05d)
    }
}
