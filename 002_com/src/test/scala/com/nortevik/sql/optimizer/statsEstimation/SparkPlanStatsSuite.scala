package com.nortevik.sql.optimizer.statsEstimation

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf.{DELTA_SAMPLE_ESTIMATOR_ENABLED,
  DELTA_SAMPLE_SIZE}

import org.junit.jupiter.api.{AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Alias, AttributeMap, AttributeReference, Cast}
import org.apache.spark.sql.catalyst.plans.logical.{ColumnStat, Statistics}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{IntegerType, LongType, ShortType}

/**
 * The statistics of physical plans, as the runtime's visitors estimate them for the plans of a
 * session: by sizes only, or with row counts and column statistics under cost-based optimization.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SparkPlanStatsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
  }

  @AfterEach
  def resetConf(): Unit = {
    spark.conf.unset(SQLConf.CBO_ENABLED.key)
    spark.conf.unset(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key)
  }

  /** The physical plan of `df`, as the planner made it. */
  private def plan(df: Dataset[_]): SparkPlan = df.queryExecution.sparkPlan

  @Test
  def aFilteredRangeIsEstimatedWithItsRowCountUnderCostBasedOptimization(): Unit = {
    spark.conf.set(SQLConf.CBO_ENABLED.key, "true")
    val stats = plan(spark.range(1000).filter("id < 10")).stats
    // 10 of the 999 steps between the least and the greatest id, of 1000 rows, rounded up.
    assertEquals(Some(BigInt(11)), stats.rowCount)
    assertEquals(BigInt(8 + 8) * 11, stats.sizeInBytes)
  }

  @Test
  def withoutCostBasedOptimizationAFilterKeepsTheSizeOfItsChild(): Unit = {
    val stats = plan(spark.range(1000).filter("id < 10")).stats
    assertEquals(BigInt(8000), stats.sizeInBytes)
    assertEquals(None, stats.rowCount)
  }

  @Test
  def aFinalAggregateWithoutKeysHasOneRow(): Unit = {
    val stats = plan(spark.range(1000).selectExpr("sum(id)")).stats
    assertEquals(Some(BigInt(1)), stats.rowCount)
  }

  @Test
  def aLeftSemiJoinIsNoBiggerThanItsLeftSide(): Unit = {
    spark.conf.set(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key, "-1")
    val left = spark.range(1000).toDF("a")
    val right = spark.range(10).toDF("b")
    val join = plan(left.join(right, left("a") === right("b"), "left_semi"))
    assertEquals(plan(left).stats.sizeInBytes, join.stats.sizeInBytes)
  }

  @Test
  def anInnerJoinOnKeysIsEstimatedFromTheirDistinctValues(): Unit = {
    spark.conf.set(SQLConf.CBO_ENABLED.key, "true")
    spark.conf.set(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key, "-1")
    val left = spark.range(1000).toDF("a")
    val right = spark.range(10).toDF("b")
    val stats = plan(left.join(right, left("a") === right("b"))).stats
    assertEquals(Some(BigInt(10)), stats.rowCount)
  }

  @Test
  def aSampleScalesTheSizeAndTheRowCount(): Unit = {
    spark.conf.set(SQLConf.CBO_ENABLED.key, "true")
    val sample = plan(spark.range(1000).sample(0.5)).stats
    assertEquals(BigInt(4000), sample.sizeInBytes)
    assertEquals(Some(BigInt(500)), sample.rowCount)
  }

  @Test
  def anAggregateHasAtMostTheProductOfTheDistinctCountsOfItsKeys(): Unit = {
    val a = AttributeReference("a", LongType)()
    val b = AttributeReference("b", LongType)()
    val columnStat = (distinct: Int, nulls: Int) =>
      ColumnStat(distinctCount = Some(distinct), nullCount = Some(nulls))
    val childStats = Statistics(
      sizeInBytes = 1000, rowCount = Some(1000),
      attributeStats = AttributeMap(Seq(a -> columnStat(10, 3), b -> columnStat(5, 0))))
    val stats = AggregateEstimation.estimate(childStats, Seq(a, b), Seq(a, b)).get
    // a has 10 values and a null group, b has 5 values: 55 groups.
    assertEquals(Some(BigInt(55)), stats.rowCount)
    // Without column stats of the keys, the child's row count stands; without a child row count
    // only an aggregate without keys is estimated.
    val keyWithoutStats = AttributeReference("c", LongType)()
    assertEquals(Some(BigInt(1000)),
      AggregateEstimation.estimate(childStats, Seq(keyWithoutStats), Seq(keyWithoutStats))
        .get.rowCount)
    val unknownRows = Statistics(sizeInBytes = 1000)
    assertEquals(None, AggregateEstimation.estimate(unknownRows, Seq(a), Seq(a)))
    assertEquals(Some(BigInt(1)),
      AggregateEstimation.estimate(unknownRows, Seq(Alias(a, "x")()), Nil).get.rowCount)
  }

  @Test
  def onlyUpCastsOfAnAttributeAreEstimatedAsTheAttribute(): Unit = {
    val a = AttributeReference("a", IntegerType)()
    assertEquals(Some(a), CastedAttributeReference.unapply(Cast(a, LongType)))
    assertEquals(None, CastedAttributeReference.unapply(Cast(a, ShortType)))
    assertEquals(None, CastedAttributeReference.unapply(Cast(Cast(a, ShortType), LongType)))
  }

  @Test
  def aFilteredTableWithASampleIsEstimatedFromTheSample(): Unit = {
    val dir = Files.createTempDirectory("sampled").toString
    spark.range(10000).write.format("delta").save(dir)
    spark.conf.set(SQLConf.CBO_ENABLED.key, "true")
    spark.conf.set(DELTA_SAMPLE_SIZE.key, "100")
    spark.conf.set(DELTA_SAMPLE_ESTIMATOR_ENABLED.key, "true")
    try {
      def filtered = plan(spark.read.format("delta").load(dir).filter("id >= 5000"))
      // Without a sample, the rows of the files' statistics are left as they are.
      assertNotEquals(Some(BigInt(5000)), filtered.stats.rowCount)
      val deltaLog = DeltaLog.forTable(spark, dir)
      deltaLog.collectSample(deltaLog.update())
      // The half of the sample's rows that pass, scaled up to the table's 10000 rows.
      val rows = filtered.stats.rowCount.get.toLong
      assertTrue(rows > 3500 && rows < 6500, rows.toString)
    } finally {
      spark.conf.unset(DELTA_SAMPLE_SIZE.key)
      spark.conf.unset(DELTA_SAMPLE_ESTIMATOR_ENABLED.key)
    }
  }
}
