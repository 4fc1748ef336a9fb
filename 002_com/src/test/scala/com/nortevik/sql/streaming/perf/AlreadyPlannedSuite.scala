package com.nortevik.sql.streaming.perf

import java.util.UUID

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{AnalysisException, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Project, Union}
import org.apache.spark.sql.types.IntegerType

import com.nortevik.sql.DatabricksSQLConf

/**
 * The foreachBatch fast-path rules move the batch marker to the root and drop it there, and the
 * already-planned strategy runs a physical plan under a logical plan.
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
    try f(spark) finally spark.stop()
  }

  @Test
  def fastpathMarkerMovesToTheRootAndCollapses(): Unit = withSpark { spark =>
    val relation = LocalRelation(AttributeReference("a", IntegerType)())
    val runId = UUID.randomUUID()
    val plan = Project(relation.output, OptimizedForeachBatchFastpath(relation, runId, 1))

    val moved = MoveOptimizedForEachBatchFastpathToRoot(spark)(plan)
    assertEquals(OptimizedForeachBatchFastpath(Project(relation.output, relation), runId, 1), moved)
    assertEquals(Project(relation.output, relation), CollapseOptimizedForEachBatchFastpath(spark)(moved))

    val twoBatches = Union(OptimizedForeachBatchFastpath(relation, runId, 1),
      OptimizedForeachBatchFastpath(relation, runId, 2))
    assertThrows(classOf[AnalysisException],
      () => MoveOptimizedForEachBatchFastpathToRoot(spark)(twoBatches))

    spark.conf.set(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED.key, "false")
    assertEquals(plan, MoveOptimizedForEachBatchFastpathToRoot(spark)(plan))
  }

  @Test
  def alreadyPlannedRunsItsPhysicalPlan(): Unit = withSpark { spark =>
    spark.experimental.extraStrategies = Seq(AlreadyPlannedStrategy)
    val physical = spark.range(3).queryExecution.sparkPlan
    val node = AlreadyPlanned(physical, physical.output.map(_.newInstance()), UUID.randomUUID(), 0,
      spark.range(3).queryExecution.logical)
    val rows = DatasetEdge.ofRows(spark, node).collect().map(_.getLong(0)).toSeq
    assertEquals(Seq(0L, 1L, 2L), rows)
  }
}
