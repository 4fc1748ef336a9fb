package com.nortevik.sql.optimizer

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.RangeBloomFilterMightContainValue

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.optimizer.{InjectRuntimeFilterEdge => InjectRuntimeFilter}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}

/**
 * The criteria of the "InjectRuntimeRangeBloomFilter" batch of DatabricksEdge: a range Bloom
 * filter goes on a table of the format, keyed on a column of a type it can normalize, when the
 * other side is selectively filtered; other tables and keys get none.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StaticRangeBloomFilterInjectionCriteriaSuite {

  private var spark: SparkSession = _
  private var table: String = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    spark.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
    spark.conf.set("spark.sql.optimizer.runtime.bloomFilter.applicationSideScanSizeThreshold", "1")
    spark.conf.set("spark.sql.optimizer.runtime.rangeBloomFilter.enabled", "true")
    table = new File(Files.createTempDirectory("range-bloom").toFile, "t").getPath
    spark.range(1000).selectExpr("CAST(id AS INT) AS k", "CAST(id AS STRING) AS s")
      .write.format("delta").save(table)
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private val rule =
    InjectRuntimeFilter(StaticRangeBloomFilterInjectionCriteria, RangeBloomFilterFactory)

  /** The filters of the plan with a range Bloom filter, alone or in a conjunction. */
  private def rangeFilters(plan: LogicalPlan): Seq[Filter] = plan.collect {
    case f @ Filter(condition, _)
        if condition.exists(_.isInstanceOf[RangeBloomFilterMightContainValue]) => f
  }

  private def join(fact: DataFrame, key: String, dimKey: String): DataFrame = {
    val dim = spark.range(100).selectExpr(s"$dimKey AS d").where("d < 3")
    fact.join(dim, fact(key) === dim("d"))
  }

  private def joinOn(fact: DataFrame, key: String, dimKey: String): LogicalPlan =
    join(fact, key, dimKey).queryExecution.analyzed

  @Test
  def theTableGetsARangeBloomFilterOnItsIntegerKey(): Unit = {
    val fact = spark.read.format("delta").load(table)
    val filters = rangeFilters(join(fact, "k", "CAST(id AS INT)").queryExecution.optimizedPlan)
    assertEquals(1, filters.size)
    assertTrue(filters.head.child.output.exists(_.name == "k"))
  }

  @Test
  def otherTablesAndKeyTypesGetNone(): Unit = {
    val parquet = new File(Files.createTempDirectory("range-bloom").toFile, "p").getPath
    spark.read.format("delta").load(table).write.parquet(parquet)
    assertTrue(rangeFilters(rule(joinOn(spark.read.parquet(parquet), "k", "CAST(id AS INT)")))
      .isEmpty)
    val fact = spark.read.format("delta").load(table)
    assertTrue(rangeFilters(rule(joinOn(fact, "s", "CAST(id AS STRING)"))).isEmpty)
  }
}
