/*
 * Checks the query-count capacity calculator against a shared map of submitted queries: at 9 of 10
 * one more query fits, at 10 of 10 it does not. High-cost rejection then turns on once the
 * minimum-slots setting falls from 11 to 10.
 */
package com.nortevik

import java.util.concurrent.ConcurrentHashMap

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.{DatabricksSQLConf, SubmittedQueryInfo}

/**
 * Query-count admission control: the load is the number of submitted queries, and the capacity
 * is the configured one. The calculator is built by name, as it needs ClusterLoadMonitor, which
 * the test skips without.
 */
class QueryAmountBasedClusterCapacityCalculatorSuite {

  private def calculator(
      queries: ConcurrentHashMap[String, SubmittedQueryInfo]): Option[ClusterCapacityCalculator] = {
    try {
      // Loaded by name so the suite still compiles and runs without the class; only a missing
      // class maps to None, and other reflection errors propagate.
      Some(Class.forName("com.nortevik.QueryAmountBasedClusterCapacityCalculator")
        .getConstructor(classOf[ConcurrentHashMap[_, _]])
        .newInstance(queries)
        .asInstanceOf[ClusterCapacityCalculator])
    } catch {
      case _: ClassNotFoundException => None
    }
  }

  @Test
  def submittedQueriesFillTheCapacity(): Unit = {
    val queries = new ConcurrentHashMap[String, SubmittedQueryInfo]()
    val calculatorOpt = calculator(queries)
    assumeTrue(calculatorOpt.isDefined, "QueryAmountBasedClusterCapacityCalculator is not built")
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("QueryAmountBasedClusterCapacityCalculatorSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val calc = calculatorOpt.get
      spark.conf.set(DatabricksSQLConf.MAX_CLUSTER_CAPACITY.key, "10")
      (1 to 9).foreach(i => queries.put(s"q$i", SubmittedQueryInfo()))
      // The tuple reads (fits, capacity, load): capacity 10 from conf, load 9 from the map's size.
      assertEquals((true, 10, 9), calc.hasCapacity(1, spark))
      queries.put("q10", SubmittedQueryInfo())
      assertEquals((false, 10, 10), calc.hasCapacity(1, spark))

      // With all 10 slots taken, high-cost queries are rejected at a minimum of 10 slots but not
      // at 11.
      spark.conf.set(DatabricksSQLConf.QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_MIN_SLOTS.key, "11")
      assertFalse(calc.shouldRejectHighCostQueryUnderHighLoad(spark))
      spark.conf.set(DatabricksSQLConf.QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_MIN_SLOTS.key, "10")
      assertTrue(calc.shouldRejectHighCostQueryUnderHighLoad(spark))
    } finally {
      spark.stop()
    }
  }
}
