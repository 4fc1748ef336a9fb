package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.plans.logical.LocalRelation

/**
 * The program's sessions run the "Optimize Limit" batch of their session-state builder: a LIMIT
 * over a partitioned catalog table becomes the rows of its first partitions when they fill it.
 */
class SessionOptimizeLimitSuite {

  @Test
  def theSessionsOptimizerTurnsALimitOverAPartitionedTableIntoItsRows(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse(
      "local[2]", "SessionOptimizeLimitSuite",
      "spark.databricks.optimizer.optimizeLimit.enabled" -> "true",
      "spark.databricks.optimizer.optimizeLimit.partitionsToFetch" -> "2")
    try {
      spark.range(50).selectExpr("id", "id % 5 AS p").write.partitionBy("p").saveAsTable("t")
      val df = spark.sql("SELECT * FROM t LIMIT 5")
      df.queryExecution.optimizedPlan match {
        case l: LocalRelation => assertTrue(l.data.forall(r => r.getLong(1) < 2))
        case other => fail(s"not rewritten: $other")
      }
      assertEquals(5, df.collect().length)
    } finally {
      spark.stop()
    }
  }
}
