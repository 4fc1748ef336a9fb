package com.nortevik.sql.execution

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.aggregate.{Complete, Final, Partial}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec

/**
 * A final hash aggregate directly over its partial one becomes one complete aggregate with the
 * same rows; an aggregate with a FILTER clause is left as it is.
 */
class CollapsePartialAndFinalAggregatesSuite {

  @Test
  def finalOverPartialBecomesComplete(): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("CollapsePartialAndFinalAggregatesSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.adaptive.enabled", "false")
      .getOrCreate()
    try {
      import spark.implicits._
      spark.conf.set("spark.databricks.sql.collapsePartialAndFinalAggregates.enabled", "true")
      // Repartitioning by the key satisfies the final aggregate's distribution, so the partial
      // aggregate sits directly under the final one.
      val df = spark.range(100).repartition($"id" % 10).groupBy($"id" % 10).count()
      val plan = df.queryExecution.executedPlan
      val modesBefore = plan.collect { case a: HashAggregateExec =>
        a.aggregateExpressions.map(_.mode)
      }.flatten
      assertEquals(Seq(Final, Partial), modesBefore)

      val rewritten = CollapsePartialAndFinalAggregates(plan)
      val aggregates = rewritten.collect { case a: HashAggregateExec => a }
      assertEquals(1, aggregates.size)
      assertEquals(Seq(Complete), aggregates.head.aggregateExpressions.map(_.mode))
      assertEquals(
        df.collect().map(_.toString).sorted.toSeq,
        rewritten.executeCollect().map(r => s"[${r.getLong(0)},${r.getLong(1)}]").sorted.toSeq)

      val filtered = spark.range(100).repartition($"id" % 10)
        .selectExpr("id % 10 AS k", "id").groupBy("k")
        .agg(org.apache.spark.sql.functions.expr("count(*) FILTER (WHERE id > 5)"))
      val filteredPlan = filtered.queryExecution.executedPlan
      assertEquals(filteredPlan, CollapsePartialAndFinalAggregates(filteredPlan))
    } finally {
      spark.stop()
    }
  }
}
