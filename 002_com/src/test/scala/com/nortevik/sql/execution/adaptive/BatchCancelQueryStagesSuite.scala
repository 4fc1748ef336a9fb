package com.nortevik.sql.execution.adaptive

import com.nortevik.photon.{PhotonBroadcastHashJoinExec, PhotonTestSession}
import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.physical.{HashPartitioning, SinglePartition}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.{AdaptiveExecutionContext, AdaptiveSparkPlanExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._
import org.apache.spark.sql.execution.exchange.{REPARTITION_BY_NUM, ShuffleExchangeExec}
import org.apache.spark.sql.functions.{broadcast, col}

/**
 * Cancelling adaptive shuffle stages, as CancelShuffleStageInBroadcastJoin does it: which
 * stages may be cancelled, a batch that counts each stage once and cancels only the stages not
 * yet done, and the broadcast join that stops reading its streamed shuffle stage.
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

  @Test
  def aBroadcastJoinReadsTheChildOfItsStreamedShuffleStage(): Unit = PhotonTestSession.withSession(
      "local[2]", "spark.sql.adaptive.enabled" -> "false") { spark =>
    spark.conf.set(AdaptiveExecution.CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_ENABLED.key, "true")
    val build = spark.range(10).filter("id > 2").withColumnRenamed("id", "k")
    val join = spark.range(100).join(broadcast(build), col("id") === col("k"))
    // The session's Photon join, its streamed side read through a shuffle stage.
    def withStage(id: Int): SparkPlan = join.queryExecution.executedPlan.transformUp {
      case j: PhotonBroadcastHashJoinExec =>
        val shuffle = ShuffleExchangeExec(HashPartitioning(j.leftKeys, id), j.left)
        j.withNewChildren(Seq(ShuffleQueryStageExec(id, shuffle, shuffle.canonicalized), j.right))
    }
    def stageOf(plan: SparkPlan) =
      plan.collectFirst { case s: ShuffleQueryStageExec => s }.getOrElse(fail(plan.toString))
    val batch = new BatchCancelQueryStages(AdaptiveExecutionContext(spark, join.queryExecution))
    // In test mode a stage may be cancelled whatever its progress.
    System.setProperty("spark.testing", "true")
    val rule =
      try CancelShuffleStageInBroadcastJoin(batch) finally System.clearProperty("spark.testing")

    // A stage that another reference reads too is not given up: the plan stays.
    val shared = withStage(3)
    stageOf(shared).reuseCount.incrementAndGet()
    assertSame(shared, rule(shared))
    assertTrue(batch.isEmpty)

    val plan = withStage(4)
    val rewritten = rule(plan)
    assertSame(stageOf(plan).shuffle.child,
      rewritten.collectFirst { case j: PhotonBroadcastHashJoinExec => j.left }.get)
    // The stage is left to the batch to cancel once the new plan is taken.
    assertFalse(batch.isEmpty)
  }
}
