/*
 * Runs the foreachBatch fast-path rules on small logical plans in a session with both fast-path
 * flags on. MoveOptimizedForEachBatchFastpathToRoot lifts a single OptimizedForeachBatchFastpath
 * marker above its parents, rejects a plan that holds two markers, and leaves the plan alone once
 * the fast-path flag is off. CollapseOptimizedForEachBatchFastpath then strips the marker from the
 * root. A second test wraps a physical plan in AlreadyPlanned under a marker, collects it through
 * a DataFrame, and checks that no marker is left in the optimized plan.
 */
package com.nortevik.sql.streaming.perf

import java.util.UUID

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{AnalysisException, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Project, Union}
import org.apache.spark.sql.types.IntegerType

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}

/**
 * The foreachBatch fast-path rules move the batch marker to the root and drop it there, and a
 * batch handed over already planned runs its physical plan under its logical plan.
 */
class AlreadyPlannedSuite {

  private def withSpark(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("AlreadyPlannedSuite")
      .config("spark.ui.enabled", "false")
      .config(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_ENABLED.key, "true")
      .config(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED.key, "true")
      .getOrCreate()
    // The session is stopped even when f throws.
    try f(spark) finally spark.stop()
  }

  @Test
  def fastpathMarkerMovesToTheRootAndCollapses(): Unit = withSpark { spark =>
    val relation = LocalRelation(AttributeReference("a", IntegerType)())
    val runId = UUID.randomUUID()
    // The marker starts under the Project; the rule must swap the two and keep the run id and
    // batch id 1.
    val plan = Project(relation.output, OptimizedForeachBatchFastpath(relation, runId, 1))

    val moved = MoveOptimizedForEachBatchFastpathToRoot(spark)(plan)
    assertEquals(OptimizedForeachBatchFastpath(Project(relation.output, relation), runId, 1), moved)
    assertEquals(Project(relation.output, relation), CollapseOptimizedForEachBatchFastpath(spark)(moved))

    // Two markers, for batches 1 and 2, under one Union cannot both become the root, so the rule
    // has to throw AnalysisException.
    val twoBatches = Union(OptimizedForeachBatchFastpath(relation, runId, 1),
      OptimizedForeachBatchFastpath(relation, runId, 2))
    assertThrows(classOf[AnalysisException],
      () => MoveOptimizedForEachBatchFastpathToRoot(spark)(twoBatches))

    // Turning the fast-path flag off at run time makes the rule return its input unchanged.
    spark.conf.set(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED.key, "false")
    assertEquals(plan, MoveOptimizedForEachBatchFastpathToRoot(spark)(plan))
  }

  @Test
  def aBatchHandedOverAlreadyPlannedRunsItsPhysicalPlan(): Unit = {
    // The fork's foreachBatch sink hands the batch over this way; the program's session plans it.
    val spark = DatabricksTestSession.getOrCreate()
    val fastpath = Seq(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_ENABLED.key,
      DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED.key)
    fastpath.foreach(spark.conf.set(_, "true"))
    try {
      val physical = spark.range(3).queryExecution.sparkPlan
      // newInstance gives the output attributes fresh expression ids, and the logical plan of the
      // same range goes along as the batch's logical plan.
      val batch = AlreadyPlanned(physical, physical.output.map(_.newInstance()),
        UUID.randomUUID(), 0, spark.range(3).queryExecution.logical)
      val df = DatasetEdge.ofRows(spark,
        OptimizedForeachBatchFastpath(Project(batch.output, batch), batch.runID, 0))
      // range(3) yields 0, 1 and 2, read as longs from column 0.
      assertEquals(Seq(0L, 1L, 2L), df.collect().map(_.getLong(0)).toSeq)
      assertTrue(df.queryExecution.optimizedPlan.collect {
        case o: OptimizedForeachBatchFastpath => o
      }.isEmpty)
    } finally {
      // Both keys are unset in finally, so the shared test session is clear of these flags for
      // later tests.
      fastpath.foreach(spark.conf.unset)
    }
  }
}
