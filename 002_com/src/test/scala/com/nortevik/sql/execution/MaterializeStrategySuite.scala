/*
 * Checks that MaterializeStrategy turns only a Materialize node into a physical plan: a
 * MaterializeExec over a PlanLater of the same child. It also checks that executing that node
 * twice evaluates the counting UDF once per input row. The execution check installs the strategy
 * as the session's only extra strategy and restores the previous list in finally.
 */
package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.DatasetEdge
import org.apache.spark.sql.execution.PlanLater
import org.apache.spark.sql.functions.{col, udf}

/**
 * A Materialize node is planned as a MaterializeExec, which runs its child once however often it
 * is executed.
 */
class MaterializeStrategySuite {

  @Test
  def materializedRowsAreComputedOnce(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // Each UDF call adds 1, so the final value counts how many times the five input rows were
    // computed.
    val computed = spark.sparkContext.longAccumulator("MaterializeStrategySuite")
    val double = udf { id: Long =>
      computed.add(1)
      id * 2
    }
    val df = spark.range(5).select(double(col("id")).as("v"))
    val plan = df.queryExecution.optimizedPlan

    // A plan with no Materialize at its root yields Nil, which leaves it to the session's other
    // strategies.
    assertEquals(Nil, MaterializeStrategy(plan))
    MaterializeStrategy(Materialize(plan)) match {
      case Seq(MaterializeExec(PlanLater(child))) => assertEquals(plan, child)
      case other => fail(s"expected a MaterializeExec over the planned child: $other")
    }

    val strategies = spark.experimental.extraStrategies
    spark.experimental.extraStrategies = Seq(MaterializeStrategy)
    try {
      val executed = DatasetEdge.ofRows(spark, Materialize(df.queryExecution.analyzed))
        .queryExecution.executedPlan
      val materialize = executed.collectFirst { case m: MaterializeExec => m }.get
      val first = materialize.executeCollect().map(_.getLong(0)).toSeq
      val second = materialize.executeCollect().map(_.getLong(0)).toSeq
      assertEquals(Seq(0L, 2L, 4L, 6L, 8L), first.sorted)
      assertEquals(first, second)
      // Recomputing the child on the second collect would give 10 here. The value 5 shows that
      // both reads came from rows computed once.
      assertEquals(5L, computed.value)
      // Releases the blocks of the RDD that execute returns before the strategies are restored.
      materialize.execute().unpersist()
    } finally {
      spark.experimental.extraStrategies = strategies
    }
  }
}
