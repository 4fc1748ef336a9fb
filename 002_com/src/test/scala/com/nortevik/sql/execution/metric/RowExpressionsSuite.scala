package com.nortevik.sql.execution.metric

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{Column, DatabricksSparkSession, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{BitwiseReverse, Literal}
import org.apache.spark.sql.execution.metric.SQLMetrics
import org.apache.spark.sql.functions.{approx_count_distinct, col}

import com.nortevik.sql.expressions.aggregate.{HyperLogLogPlusPlusDeclarative,
  HyperLogLogPlusPlusDeclarativeRule}

/**
 * Row expressions the native compiler maps to its own: IncrementMetric counting the rows it passes
 * through, BitwiseReverse reversing the bits of integral values, and the declarative HyperLogLog++
 * aggregate.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RowExpressionsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("RowExpressionsSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def incrementMetricCountsEveryRowOfAQuery(): Unit = {
    // As the copied rows are counted: a literal child is still evaluated once per row, not
    // folded once by the optimizer.
    val metric = SQLMetrics.createMetric(spark.sparkContext, "number of copied rows")
    val rows = spark.range(7).filter(col("id") % 2 === 0)
      .select(new Column(IncrementMetric(Literal(true), metric)).as("flag"), col("id"))
      .collect()
    assertEquals(4, rows.length)
    assertTrue(rows.forall(_.getBoolean(0)))
    assertEquals(4L, metric.value)
  }

  @Test
  def bitwiseReverseKeepsTheWidthOfItsType(): Unit = {
    assertEquals(0x80.toByte, BitwiseReverse(Literal(1.toByte)).eval())
    assertEquals(Short.MinValue, BitwiseReverse(Literal(1.toShort)).eval())
    assertEquals(0x0f000000, BitwiseReverse(Literal(0xf0)).eval())
    assertEquals(Long.MinValue, BitwiseReverse(Literal(1L)).eval())
    // The generated code of a whole-stage query gives the same values as the interpreted path.
    val reversed = spark.range(1, 3)
      .select(new Column(BitwiseReverse(col("id").cast("int").expr)))
      .collect()
      .map(_.getInt(0))
    assertArrayEquals(Array(Int.MinValue, 0x40000000), reversed)
  }

  @Test
  def declarativeHyperLogLogGivesTheEstimateOfTheStockAggregate(): Unit = {
    // Four partitions, so partial sketches are merged before the estimate is read.
    val df = spark.range(0, 5000, 1, 4).select((col("id") % 1200).as("v"))
      .agg(approx_count_distinct("v", 0.05))
    val specialized = HyperLogLogPlusPlusDeclarativeRule(df.queryExecution.optimizedPlan)
    assertTrue(specialized.expressions.exists(
      _.exists(_.isInstanceOf[HyperLogLogPlusPlusDeclarative])))
    val estimate = DatasetEdge.ofRows(spark, specialized).head().getLong(0)
    assertEquals(df.head().getLong(0), estimate)
    assertTrue(math.abs(estimate - 1200) < 120)
  }
}
