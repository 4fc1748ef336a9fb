package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkThrowable
import org.apache.spark.sql.execution.{ReusedSubqueryExec, ScalarSubquery, SparkPlan, SubqueryExec,
  UnionExec}
import org.apache.spark.sql.execution.exchange.{ReusedExchangeExec, ShuffleExchangeExec}

/**
 * Equal exchanges and subqueries of a plan become one exchange or subquery and its reuses, which
 * the reuse validators accept; duplicates and reuses of a copy are refused.
 */
class ReuseExchangeAndSubquerySuite {

  @Test
  def secondEqualExchangeIsReused(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    try {
      import spark.implicits._
      spark.conf.set("spark.databricks.optimizer.reuseExchangeAndSubquery.enabled", "true")
      def shuffle() = spark.range(10).repartition(4, $"id").queryExecution.executedPlan
      val plan = UnionExec(Seq(shuffle(), shuffle()))
      // Two equal exchanges are refused by the validator.
      val duplicate = assertThrows(classOf[Exception], () => ValidateReusedExchange.validate(plan))
      assertEquals(
        "_LEGACY_ERROR_TEMP_DBR_0212", duplicate.asInstanceOf[SparkThrowable].getErrorClass)

      // The physical rules the session runs before the columnar transitions.
      val rewritten = spark.sessionState.columnarRules
        .foldLeft[SparkPlan](plan)((p, rule) => rule.preColumnarTransitions(p))
      assertTrue(rewritten.children(0).isInstanceOf[ShuffleExchangeExec])
      val reuse = rewritten.children(1).asInstanceOf[ReusedExchangeExec]
      assertTrue(reuse.child eq rewritten.children(0))
      ValidateReusedExchange.validate(rewritten)
      assertEquals(20L, rewritten.executeCollect().length.toLong)

      // A reuse of an equal copy instead of the exchange in the plan is refused.
      val copy = UnionExec(Seq(rewritten.children(0), ReusedExchangeExec(reuse.output,
        shuffle().asInstanceOf[ShuffleExchangeExec])))
      val wrongReuse = assertThrows(classOf[Exception], () => ValidateReusedExchange.validate(copy))
      assertEquals(
        "_LEGACY_ERROR_TEMP_DBR_0171", wrongReuse.asInstanceOf[SparkThrowable].getErrorClass)
    } finally {
      spark.stop()
    }
  }

  @Test
  def secondEqualSubqueryIsReused(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    try {
      spark.conf.set("spark.databricks.optimizer.reuseExchangeAndSubquery.enabled", "true")
      // Planned with no reuse of subqueries, the two equal scalar subqueries stay apart.
      spark.conf.set("spark.sql.execution.reuseSubquery", "false")
      val subquery = "(SELECT max(id) FROM range(4))"
      val plan = spark.sql(s"SELECT $subquery + $subquery").queryExecution.executedPlan
      spark.conf.unset("spark.sql.execution.reuseSubquery")
      val duplicate = assertThrows(classOf[Exception], () => ValidateReusedSubquery.validate(plan))
      assertEquals(
        "_LEGACY_ERROR_TEMP_DBR_0148", duplicate.asInstanceOf[SparkThrowable].getErrorClass)

      val rewritten = ReuseExchangeAndSubquery(plan)
      assertEquals(1, rewritten.flatMap(_.expressions).flatMap(_.collect {
        case ScalarSubquery(_: ReusedSubqueryExec, _) => true
      }).size)
      ValidateReusedSubquery.validate(rewritten)

      // A reuse of an equal copy instead of the subquery in the plan is refused.
      val copy = rewritten.transformAllExpressions {
        case s @ ScalarSubquery(r: ReusedSubqueryExec, _) =>
          s.copy(plan = ReusedSubqueryExec(r.child.asInstanceOf[SubqueryExec].copy(name = "copy")))
      }
      val wrongReuse = assertThrows(classOf[RuntimeException],
        () => ValidateReusedSubquery.validate(copy))
      assertTrue(wrongReuse.getMessage.contains("not reachable from the root"))
    } finally {
      spark.stop()
    }
  }
}
