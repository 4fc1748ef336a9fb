package com.nortevik.sql.transaction.tahoe.perf

import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaLog}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec
import org.apache.spark.sql.execution.exchange.{DELTA_OPTIMIZED_WRITE, ENSURE_REQUIREMENTS,
  ShuffleExchangeExec}

/**
 * The number of partitions that [[PlanDeltaOptimizedWriteRepartition]] gives the optimized write
 * shuffles left unplanned: the target of shuffle blocks over the number of mappers, capped. The
 * session's adaptive plans run the rule on the optimized writes of its tables.
 */
class PlanDeltaOptimizedWriteRepartitionSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("PlanDeltaOptimizedWriteRepartitionSuite")
    .set("spark.ui.enabled", "false"))

  /** An unplanned optimized write shuffle over `mappers` partitions of a range. */
  private def unplanned(spark: SparkSession, mappers: Int): ShuffleExchangeExec = {
    val child = spark.range(0, 1000, 1, mappers).queryExecution.sparkPlan
    ShuffleExchangeExec(
      HashPartitioning(child.output, UnplannedDeltaOptimizedWriteRepartition.NUM_PARTITIONS),
      child,
      DELTA_OPTIMIZED_WRITE)
  }

  private def numPartitions(plan: SparkPlan): Int = plan.outputPartitioning.numPartitions

  @Test
  def theShuffleBlocksAreSpreadOverTheMappers(): Unit = {
    val spark = session()
    val rule = PlanDeltaOptimizedWriteRepartition(Map.empty)
    assertEquals(100, numPartitions(rule(unplanned(spark, 50))))
    // The overrides win over the session: 600 blocks over 50 mappers, capped at 10.
    val capped = PlanDeltaOptimizedWriteRepartition(Map(
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS.key -> "600",
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_MAX_SHUFFLE_PARTITIONS.key -> "10"))
    assertEquals(10, numPartitions(capped(unplanned(spark, 50))))
    // Never fewer than one partition.
    val few = PlanDeltaOptimizedWriteRepartition(Map(
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS.key -> "10"))
    assertEquals(1, numPartitions(few(unplanned(spark, 50))))
  }

  @Test
  def anOptimizedWritePlansItsShuffleAndWritesFewerFiles(): Unit = {
    val spark = session()
    val path = Files.createTempDirectory("optimized-write").toFile.getPath
    def numFiles: Long = DeltaLog.forTable(spark, path).update().allFiles.count()
    val data = spark.range(0, 1000, 1, 50).toDF()
    data.write.format("delta").save(path)
    assertEquals(50L, numFiles)

    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key, "true")
    try {
      val txn = DeltaLog.forTable(spark, path).startTransaction()
      val written = txn.optimizedWriteData(data, txn.metadata).queryExecution.executedPlan
      val shuffles = written.asInstanceOf[AdaptiveSparkPlanExec].executedPlan.collect {
        case s: ShuffleExchangeExec if s.shuffleOrigin == DELTA_OPTIMIZED_WRITE => numPartitions(s)
      }
      // 5000 shuffle blocks over the 50 mappers.
      assertEquals(Seq(100), shuffles)
      data.write.format("delta").mode("overwrite").save(path)
      // The unpartitioned table's rows go to one partition; the empty ones are dropped.
      assertEquals(1L, numFiles)
      assertEquals(499500L,
        spark.read.format("delta").load(path).selectExpr("sum(id)").head.getLong(0))
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key)
    }
  }

  @Test
  def aPartitionLargerThanTheBinIsSplit(): Unit = {
    val spark = session()
    val path = Files.createTempDirectory("optimized-write").toFile.getPath
    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key, "true")
    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE.key, "1")
    try {
      spark.range(0, 1000000, 1, 50).selectExpr("rand(1) AS r").write.format("delta").save(path)
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key)
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE.key)
    }
    val files = DeltaLog.forTable(spark, path).update().allFiles.count()
    // About 8 MiB of shuffled rows in one partition, read in bins of 1 MiB.
    assertTrue(files > 2 && files < 50, s"$files")
  }

  @Test
  def theTablesSettingWinsOverTheSessions(): Unit = {
    val spark = session()
    val path = Files.createTempDirectory("optimized-write").toFile.getPath
    spark.range(1).write.format("delta").save(path)
    def writtenFiles(optimizeWrite: String): Int = {
      val txn = DeltaLog.forTable(spark, path).startTransaction()
      txn.updateMetadata(txn.metadata.copy(
        configuration = Map(DeltaConfigs.OPTIMIZE_WRITE.key -> optimizeWrite)))
      txn.writeFiles(spark.range(0, 1000, 1, 50)).size
    }
    assertTrue(writtenFiles("true") <= 2)
    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key, "true")
    try {
      assertEquals(50, writtenFiles("false"))
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key)
    }
  }

  @Test
  def withoutAdaptiveExecutionTheShuffleIsPlannedToo(): Unit = {
    val spark = session()
    val path = Files.createTempDirectory("optimized-write").toFile.getPath
    spark.conf.set(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key, "true")
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    try {
      spark.range(0, 1000, 1, 50).write.format("delta").save(path)
      // A shuffle below the optimized write's: its mappers are the aggregate's partitions.
      spark.range(0, 1000, 1, 50).selectExpr("id % 7 + 1000 AS id").distinct()
        .write.format("delta").mode("append").save(path)
    } finally {
      spark.conf.unset(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key)
      spark.conf.unset("spark.sql.adaptive.enabled")
    }
    // Each write's rows in one file, and the empty file the writer gives its first partition.
    assertEquals(4L, DeltaLog.forTable(spark, path).update().allFiles.count())
    assertEquals(1007L, spark.read.format("delta").load(path).count())
  }

  @Test
  def aPartitionedTableGetsAFilePerPartitionValue(): Unit = {
    val spark = session()
    val path = Files.createTempDirectory("optimized-write").toFile.getPath
    spark.range(0).selectExpr("id", "id AS p").write.format("delta").save(path)
    val txn = DeltaLog.forTable(spark, path).startTransaction()
    txn.updateMetadata(txn.metadata.copy(partitionColumns = Seq("p"),
      configuration = Map(DeltaConfigs.OPTIMIZE_WRITE.key -> "true")))
    val files = txn.writeFiles(spark.range(0, 1000, 1, 50).selectExpr("id", "id % 3 AS p"))
    // Each file stands in the directory of its one partition value.
    assertEquals(Seq("0", "1", "2"), files.map(_.partitionValues("p")).sorted)
  }

  @Test
  def aSingleMapperNeedsNoShuffle(): Unit = {
    val spark = session()
    val shuffle = unplanned(spark, 1)
    assertEquals(shuffle.child, PlanDeltaOptimizedWriteRepartition(Map.empty)(shuffle))
    val planned = PlanDeltaOptimizedWriteRepartition(Map.empty, isPlannedWrite = true)(shuffle)
    assertTrue(planned.isInstanceOf[ShuffleExchangeExec])
    assertEquals(1, numPartitions(planned))
  }

  @Test
  def otherShufflesAreLeftAlone(): Unit = {
    val spark = session()
    val other = unplanned(spark, 50).copy(shuffleOrigin = ENSURE_REQUIREMENTS)
    assertEquals(other, PlanDeltaOptimizedWriteRepartition(Map.empty)(other))
    // Reading the session's settings around the overrides is refused.
    assertThrows(classOf[IllegalStateException], () => PlanDeltaOptimizedWriteRepartition(Map.empty).conf)
  }
}
