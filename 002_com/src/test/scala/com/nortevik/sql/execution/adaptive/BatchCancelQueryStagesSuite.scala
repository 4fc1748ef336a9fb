package com.nortevik.sql.execution.adaptive

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.physical.{HashPartitioning, SinglePartition}
import org.apache.spark.sql.execution.adaptive.{AdaptiveExecutionContext, AdaptiveSparkPlanExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._
import org.apache.spark.sql.execution.exchange.{REPARTITION_BY_NUM, ShuffleExchangeExec}

/**
 * Cancelling adaptive shuffle stages, as CancelShuffleStageInBroadcastJoin does it: which
 * stages may be cancelled, and a batch that counts each stage once and cancels only the stages
 * not yet done.
 */
class BatchCancelQueryStagesSuite {

  private def withSession(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("BatchCancelQueryStagesSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.adaptive.enabled", "true")
      .getOrCreate()
    try f(spark) finally spark.stop()
  }

  @Test
  def cancelsOnlyStagesNotDone(): Unit = withSession { spark =>
    val query = spark.range(100).selectExpr("id % 3 AS k").groupBy("k").count()
    query.collect()
    val done = query.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec]
      .executedPlan.collectFirst { case s: ShuffleQueryStageExec => s }.get
    assertTrue(done.isMaterialized)
    assertEquals(Some(1.0), done.completionRatio())
    assertTrue(AdaptiveCancelShuffleHelper.canCancelShuffle(done))

    val context = AdaptiveExecutionContext(spark, query.queryExecution)
    val batch = new BatchCancelQueryStages(context)
    batch.addQueryStage(done)
    batch.addQueryStage(done)
    assertTrue(batch.isReuseSafe)
    batch.cancelAllQueryStages()
    // A done stage is not cancelled, and the batch is empty afterwards.
    assertFalse(done.isCancelled)
    assertTrue(batch.isEmpty)

    // A stage that has not run is cancelled and leaves the stage cache.
    val shuffle = done.shuffle.asInstanceOf[ShuffleExchangeExec].copy()
    val pending = ShuffleQueryStageExec(7, shuffle, shuffle.canonicalized)
    context.stageCache.put(shuffle.canonicalized, pending)
    batch.addQueryStage(pending)
    assertTrue(batch.isReuseSafe)
    batch.cancelAllQueryStages()
    assertTrue(pending.isCancelled)
    assertFalse(context.stageCache.contains(shuffle.canonicalized))
    assertFalse(AdaptiveCancelShuffleHelper.canCancelShuffle(pending))
  }

  @Test
  def onlyRequiredNonSingleShufflesMayBeCancelled(): Unit = withSession { spark =>
    val child = spark.range(10).queryExecution.executedPlan
    val keys = child.output
    def stage(s: ShuffleExchangeExec) = ShuffleQueryStageExec(0, s, s.canonicalized)
    assertTrue(AdaptiveCancelShuffleHelper.canCancelShuffle(
      stage(ShuffleExchangeExec(HashPartitioning(keys, 4), child))))
    assertFalse(AdaptiveCancelShuffleHelper.canCancelShuffle(
      stage(ShuffleExchangeExec(SinglePartition, child))))
    assertFalse(AdaptiveCancelShuffleHelper.canCancelShuffle(
      stage(ShuffleExchangeExec(HashPartitioning(keys, 4), child, REPARTITION_BY_NUM))))
  }
}
