package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkThrowable
import org.apache.spark.sql.execution.{SparkPlan, UnionExec}
import org.apache.spark.sql.execution.exchange.{ReusedExchangeExec, ShuffleExchangeExec}

/**
 * Equal exchanges of a plan become one exchange and its reuses, which the reuse validator
 * accepts; duplicate exchanges and reuses of a copy are refused.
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
}
