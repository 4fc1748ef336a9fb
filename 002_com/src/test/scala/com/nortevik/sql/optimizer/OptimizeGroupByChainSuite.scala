package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.DatasetEdge
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan}
import org.apache.spark.sql.internal.SQLConf

/**
 * The "GroupBy chain optimization" batch of DatabricksEdge: an outer group-by on the keys of an
 * inner one becomes a projection, with the same rows.
 */
class OptimizeGroupByChainSuite {

  private val spark = DatabricksTestSession.getOrCreate()
  spark.range(30).selectExpr("id % 4 AS k", "id % 3 AS j", "IF(id % 8 = 0, NULL, id) AS v")
    .createOrReplaceTempView("chain_facts")

  private def aggregates(plan: LogicalPlan): Int = plan.collect { case a: Aggregate => a }.length

  /** The optimized plan of the query, with the session's own "GroupBy chain optimization" off. */
  private def unchained(sql: String): LogicalPlan = {
    spark.conf.set(SQLConf.OPTIMIZER_EXCLUDED_RULES.key, OptimizeGroupByChain.ruleName)
    try spark.sql(sql).queryExecution.optimizedPlan
    finally spark.conf.unset(SQLConf.OPTIMIZER_EXCLUDED_RULES.key)
  }

  private def rows(plan: LogicalPlan): Seq[String] =
    DatasetEdge.ofRows(spark, plan).collect().map(_.toString).toSeq.sorted

  @Test
  def outerGroupByOnTheInnerKeysBecomesAProjection(): Unit = {
    Seq(
      "SELECT k, MAX(t), MIN(t), SUM(t), COUNT(t), COUNT(1), FIRST(t), LAST(t) " +
        "FROM (SELECT k, SUM(v) AS t FROM chain_facts GROUP BY k) GROUP BY k",
      // The outer keys hold every inner key and more.
      "SELECT k, j, j + 1, SUM(t) FROM (SELECT k, j, COUNT(v) AS t FROM chain_facts " +
        "GROUP BY k, j) GROUP BY k, j"
    ).foreach { sql =>
      // The session's batch collapses the chain.
      assertEquals(1, aggregates(spark.sql(sql).queryExecution.optimizedPlan))
      val plan = unchained(sql)
      assertEquals(2, aggregates(plan))
      val collapsed = OptimizeGroupByChain(plan)
      assertEquals(1, aggregates(collapsed), collapsed.treeString)
      assertEquals(rows(plan), rows(collapsed))
    }
  }

  @Test
  def otherChainsStay(): Unit = {
    Seq(
      // The outer group-by has fewer keys than the inner one.
      "SELECT k, SUM(t) FROM (SELECT k, j, SUM(v) AS t FROM chain_facts GROUP BY k, j) " +
        "GROUP BY k",
      // An aggregate with no value over one row.
      "SELECT k, AVG(t) FROM (SELECT k, SUM(v) AS t FROM chain_facts GROUP BY k) GROUP BY k",
      "SELECT k, SUM(t) FILTER (WHERE t > 3) FROM (SELECT k, SUM(v) AS t FROM chain_facts " +
        "GROUP BY k) GROUP BY k"
    ).foreach { sql =>
      val plan = unchained(sql)
      assertEquals(2, aggregates(OptimizeGroupByChain(plan)), sql)
    }
  }
}
