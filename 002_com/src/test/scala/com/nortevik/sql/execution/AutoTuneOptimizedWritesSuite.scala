/*
 * Checks AutoTuneOptimizedWrites on physical plans over a 100-row Parquet table with g = id % 5. A
 * filter plan has no shuffle, and tagging its scan returns true. A grouped plan has a shuffle, so
 * tagging returns false and its scan stays untagged. The tag is read back with
 * isTaggedForAutoTuneOptimizedWrites on a scan collected again after tagging.
 */
package com.nortevik.sql.execution

import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.{FileSourceScanExec, SparkPlan}

/**
 * Auto-tuned optimized writes: whether a plan shuffles, and the tag on the relations of the scans
 * that sit above every exchange of the plan.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AutoTuneOptimizedWritesSuite {

  private var spark: SparkSession = _
  private var path: String = _

  @BeforeAll
  def startSession(): Unit = {
    // Adaptive execution is off so executedPlan exposes exchanges and scans directly, and the -1
    // threshold turns broadcast joins off.
    spark = SparkSession.builder()
      .master("local[2]")
      .appName("AutoTuneOptimizedWritesSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.adaptive.enabled", "false")
      .config("spark.sql.autoBroadcastJoinThreshold", "-1")
      .getOrCreate()
    path = Files.createTempDirectory("auto-tune").toFile.getPath + "/t"
    spark.range(100).selectExpr("id", "id % 5 AS g").write.parquet(path)
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def scans(plan: SparkPlan): Seq[FileSourceScanExec] =
    plan.collect { case s: FileSourceScanExec => s }

  @Test
  def aScanAboveEveryExchangeIsTagged(): Unit = {
    val plan = spark.read.parquet(path).where("g = 1").queryExecution.executedPlan
    assertFalse(AutoTuneOptimizedWrites.doesPlanContainShuffle(plan))
    assertFalse(AutoTuneOptimizedWrites.isTaggedForAutoTuneOptimizedWrites(scans(plan).head))
    assertTrue(AutoTuneOptimizedWrites.tagPlanForAutoTuneOptimizedWrites(plan))
    assertTrue(AutoTuneOptimizedWrites.isTaggedForAutoTuneOptimizedWrites(scans(plan).head))
  }

  @Test
  def scansBelowAShuffleAreNotTagged(): Unit = {
    val grouped = spark.read.parquet(path).groupBy("g").count().queryExecution.executedPlan
    assertTrue(AutoTuneOptimizedWrites.doesPlanContainShuffle(grouped))
    // Grouping by g puts an exchange above the scan, so no scan sits above every exchange and
    // nothing is tagged.
    assertFalse(AutoTuneOptimizedWrites.tagPlanForAutoTuneOptimizedWrites(grouped))
    assertFalse(AutoTuneOptimizedWrites.isTaggedForAutoTuneOptimizedWrites(scans(grouped).head))
  }
}
