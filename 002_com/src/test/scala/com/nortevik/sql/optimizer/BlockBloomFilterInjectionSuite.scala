package com.nortevik.sql.optimizer

import com.nortevik.sql.expressions.BlockBloomFilterMightContain

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.optimizer.{BlockBloomFilterFactory, StaticBloomFilterInjectionCriteria}
import org.apache.spark.sql.catalyst.optimizer.{InjectRuntimeFilterEdge => InjectRuntimeFilter}
import org.apache.spark.sql.catalyst.plans.logical.Filter

/**
 * The "InjectRuntimeFilter" batch of DatabricksEdge: a join of a large aggregated side to a
 * small, selectively filtered side gets a block Bloom filter on the large side, built from the
 * small one, and returns the same rows; a small application side gets none.
 */
class BlockBloomFilterInjectionSuite {

  @Test
  def bloomFilterOnLargeSideKeepsRows(): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("BlockBloomFilterInjectionSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.adaptive.enabled", "false")
      .config("spark.sql.autoBroadcastJoinThreshold", "-1")
      .getOrCreate()
    try {
      spark.conf.set("spark.sql.optimizer.runtime.bloomFilter.enabled", "true")
      val fact = spark.range(1000).selectExpr("id % 100 AS k").groupBy("k").count()
      val dim = spark.range(100).where("id < 3")
      val joined = fact.join(dim, fact("k") === dim("id"))
      val rule = InjectRuntimeFilter(StaticBloomFilterInjectionCriteria, BlockBloomFilterFactory)

      // The application side scans less than the default 10GB threshold: nothing is injected.
      val plan = joined.queryExecution.analyzed
      assertTrue(rule(plan).fastEquals(plan))

      spark.conf.set("spark.sql.optimizer.runtime.bloomFilter.applicationSideScanSizeThreshold",
        "1")
      val injected = rule(plan)
      val bloomFilters = injected.collect {
        case f @ Filter(_: BlockBloomFilterMightContain, _) => f
      }
      assertEquals(1, bloomFilters.size)
      assertTrue(bloomFilters.head.child.output.exists(_.name == "k"))

      val rows = spark.sessionState.executePlan(injected).executedPlan.executeCollect()
        .map(r => (r.getLong(0), r.getLong(1), r.getLong(2))).sorted.toSeq
      assertEquals(Seq((0L, 10L, 0L), (1L, 10L, 1L), (2L, 10L, 2L)), rows)
    } finally {
      spark.stop()
    }
  }
}
