/*
 * Tests MultiBatchRollbackSupport through a subclass that records each hook call instead of
 * running batches. With the multi-batch rollback setting on and more than one logged batch past
 * the last commit, start reruns those batches one at a time from their logged start offsets, then
 * constructs new ones. Otherwise start runs the usual offset population.
 */
package org.apache.spark.sql.execution.streaming

import java.nio.file.Files

import scala.collection.mutable

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{RuntimeConfig, SparkSession}

import com.nortevik.sql.DatabricksTestSession

/** A micro-batch execution that records what it is asked to run. */
class RecordingRollbackExecution(override protected val offsetLog: OffsetSeqLog)
  extends MultiBatchRollbackSupport {

  val ran = mutable.Buffer[String]()

  override protected def populateStartOffsets(sparkSessionToRunBatches: SparkSession): Unit =
    ran += "start"

  override protected def constructNextBatch(noDataBatchesEnabled: Boolean): Boolean = {
    ran += "next"
    true
  }

  override protected def setStateForMicroBatchExecution(
      microBatchOffsetInfo: MicroBatchInfo, conf: Option[RuntimeConfig]): Unit =
    // Records the batch ID, the first source's start offset as JSON (or - when there is none), and
    // whether a conf was passed.
    ran += s"rerun ${microBatchOffsetInfo.batchId} from " +
      s"${microBatchOffsetInfo.startOffsetSeq.map(_.offsets.head.get.json).getOrElse("-")}" +
      s"${if (conf.isDefined) " with conf" else ""}"

  /**
   * Starts from the log's latest entry with the given batch as last committed and empty commit
   * metadata.
   */
  def start(spark: SparkSession, committed: Long): Unit = populateStartOffsetsWithRollbackHandling(
    spark, offsetLog.getLatest(), Some((committed, CommitMetadata())))

  def next(): Boolean = constructNextBatchWithRollbackHandling(noDataBatchesEnabled = true)
}

/**
 * A restarted streaming query of the start's session whose offset log holds batches 0 to 7 and
 * whose last commit is batch 4.
 */
class MultiBatchRollbackSupportSuite {

  private def execution(spark: SparkSession): RecordingRollbackExecution = {
    val log = new OffsetSeqLog(spark, Files.createTempDirectory("offsets").toString)
    (0L to 7L).foreach(i => log.add(i, OffsetSeq.fill(LongOffset(i))))
    new RecordingRollbackExecution(log)
  }

  @Test
  def uncommittedBatchesAreRerunInOrderBeforeNewOnes(): Unit = {
    val spark = DatabricksTestSession.getOrCreate().newSession()
    spark.conf.set("spark.databricks.streaming.rollback.multipleBatches.enabled", "true")
    val exec = execution(spark)
    exec.start(spark, committed = 4)
    (1 to 3).foreach(_ => assertTrue(exec.next()))
    // Only the rerun of batch 5 from start carries a conf; the three next() calls rerun 6 and 7
    // and then build a new batch.
    assertEquals(Seq("rerun 5 from 4 with conf", "rerun 6 from 5", "rerun 7 from 6", "next"),
      exec.ran.toSeq)
  }

  @Test
  def oneUncommittedBatchOrTheSettingOffStartsAsUsual(): Unit = {
    val spark = DatabricksTestSession.getOrCreate().newSession()
    val off = execution(spark)
    off.start(spark, committed = 4)
    // Switched on only after the first start, so that start ran with the setting off; oneBehind
    // has just batch 7 uncommitted.
    spark.conf.set("spark.databricks.streaming.rollback.multipleBatches.enabled", "true")
    val oneBehind = execution(spark)
    oneBehind.start(spark, committed = 6)
    assertEquals(Seq("start"), off.ran.toSeq)
    assertEquals(Seq("start"), oneBehind.ran.toSeq)
  }
}
