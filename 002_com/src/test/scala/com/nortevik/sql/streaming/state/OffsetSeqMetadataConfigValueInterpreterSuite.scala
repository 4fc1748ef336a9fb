/*
 * Checks how OffsetSeqMetadataConfigValueInterpreter reads config values stored with a checkpoint.
 * For spark.sql.shuffle.partitions, the value auto becomes the number of state partition
 * directories and a number passes through unchanged, while other keys keep auto as it is. If the
 * partition directories have a gap, the interpreter throws
 * CannotDetermineShufflePartitionsFromCheckpointException instead of picking a count.
 */
package com.nortevik.sql.streaming.state

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.execution.streaming.{CommitLog, CommitMetadata}

import com.nortevik.sql.streaming.state.OffsetSeqMetadataConfigValueInterpreter.CannotDetermineShufflePartitionsFromCheckpointException

/**
 * A checkpoint that recorded `spark.sql.shuffle.partitions=auto` restarts with the number of
 * partitions that its state holds.
 */
class OffsetSeqMetadataConfigValueInterpreterSuite {

  private def withSpark(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("OffsetSeqMetadataConfigValueInterpreterSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try f(spark) finally spark.stop()
  }

  /** A checkpoint with batch 0 committed and version 1 of the given state partitions. */
  private def checkpoint(spark: SparkSession, partitions: Seq[Int]): String = {
    // The commit for batch 0 and an empty 1.delta under state/0/<p> for each partition lay out a
    // committed batch with state version 1 for operator 0.
    val root = Files.createTempDirectory("ckpt").toFile
    new CommitLog(spark, new File(root, "commits").getPath).add(0, CommitMetadata())
    partitions.foreach { p =>
      val dir = new File(root, s"state/0/$p")
      dir.mkdirs()
      new File(dir, "1.delta").createNewFile()
    }
    root.getPath
  }

  @Test
  def autoResolvesToTheStatePartitionCount(): Unit = withSpark { spark =>
    val interpreter = new OffsetSeqMetadataConfigValueInterpreter(
      spark, checkpoint(spark, Seq(0, 1, 2)), LocalRelation())
    // Partitions 0, 1 and 2 give a count of 3.
    assertEquals("3", interpreter.interpretConfigValue("spark.sql.shuffle.partitions", "auto"))
    assertEquals("200", interpreter.interpretConfigValue("spark.sql.shuffle.partitions", "200"))
    assertEquals("auto", interpreter.interpretConfigValue("spark.sql.other", "auto"))
  }

  @Test
  def aMissingPartitionFails(): Unit = withSpark { spark =>
    val interpreter = new OffsetSeqMetadataConfigValueInterpreter(
      spark, checkpoint(spark, Seq(0, 2)), LocalRelation())
    assertThrows(classOf[CannotDetermineShufflePartitionsFromCheckpointException],
      () => interpreter.interpretConfigValue("spark.sql.shuffle.partitions", "auto"))
  }
}
