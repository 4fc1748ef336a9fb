package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.aggregate.{HashAggregateExec, ObjectHashAggregateExec}
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, collect_list, row_number, sum}

import com.nortevik.sql.DatabricksSQLConf.{PHOTON_OPTIMIZED_GROUP_BY_ROLLUP_ENABLED,
  PHOTON_TOPK_ENABLED, PHOTON_WINDOW_RANK_FILTER_OPTIMIZATION_ENABLED}

/**
 * Photon grouping aggregates and windows as the session's Photon stage compiler makes them from
 * Spark's, and the rank filter over a Photon window that becomes a top-K.
 */
class PhotonGroupingAggAndWindowSuite {

  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession(
      "local[2]",
      "spark.sql.adaptive.enabled" -> "false",
      "spark.sql.shuffle.partitions" -> "2")(f)

  @Test
  def aGroupedAggregationPhotonCannotMergeStaysSparks(): Unit = withSession { spark =>
    // Photon compiles partial sums, but not the merge of their buffers that a grouped aggregate
    // spills through, so neither aggregate is Photon's.
    val df = spark.range(100).groupBy(col("id")).agg(sum("id"))
    val partial = df.queryExecution.sparkPlan.collect { case a: HashAggregateExec => a }.last
    assertFalse(partial.isFinalAggregate)
    assertTrue(PhotonGroupingAggExec.tryCreate(partial).isEmpty)
    val plan = df.queryExecution.executedPlan
    assertEquals(2, plan.collect { case a: HashAggregateExec => a }.size, plan.toString)
    assertTrue(plan.collectFirst { case a: PhotonGroupingAggExec => a }.isEmpty, plan.toString)
    df.collect()
  }

  @Test
  def aRollupReadsAPhotonExpandAndItsPartialAggregateIsTheRollupsOne(): Unit = withSession {
    spark =>
      spark.conf.set(PHOTON_OPTIMIZED_GROUP_BY_ROLLUP_ENABLED.key, "true")
      val df = spark.range(10).selectExpr("id", "id as k").rollup("id", "k").agg(sum("id"))
      val plan = df.queryExecution.executedPlan
      val expand = plan.collectFirst { case e: PhotonExpandExec => e }
      assertTrue(expand.isDefined, plan.toString)
      // The partial aggregate over the expand is the rollup's, whose levels Photon would run in one
      // node; it cannot merge sums, so the aggregate stays Spark's.
      val partial = plan.collectFirst { case a: HashAggregateExec if !a.isFinalAggregate => a }
      assertTrue(partial.isDefined, plan.toString)
      val overExpand = partial.get.withNewChildren(Seq(expand.get))
      assertTrue(CanPhotonizeGroupingAggregationWithRollup.unapply(overExpand).isDefined)
      assertTrue(plan.collectFirst { case a: PhotonGroupingAggWithRollupExec => a }.isEmpty)
      df.collect()
  }

  @Test
  def anObjectAggregateStaysSparks(): Unit = withSession { spark =>
    val plan = spark.range(10).groupBy(col("id") % 2).agg(collect_list("id"))
      .queryExecution.executedPlan
    assertTrue(plan.collectFirst { case a: ObjectHashAggregateExec => a }.isDefined,
      plan.toString)
    assertTrue(plan.collectFirst { case a: PhotonGroupingAggExec => a }.isEmpty, plan.toString)
  }

  @Test
  def aWindowRunsAsAPhotonWindowOverAPhotonSort(): Unit = withSession { spark =>
    val window = Window.partitionBy(col("k")).orderBy(col("id"))
    val df = spark.range(10).select(col("id"), col("id").as("k"))
      .withColumn("r", row_number().over(window))
    val plan = df.queryExecution.executedPlan
    val photonWindow = plan.collectFirst { case w: PhotonWindowExec => w }
    assertTrue(photonWindow.isDefined, plan.toString)
    assertTrue(photonWindow.get.child.isInstanceOf[PhotonSortExec], plan.toString)
    assertEquals(Seq("id", "k", "r"), photonWindow.get.output.map(_.name))
    df.collect()
  }

  @Test
  def aRankFilterOverAPhotonWindowSortsOnlyTheTopRows(): Unit = withSession { spark =>
    val window = Window.partitionBy(col("k")).orderBy(col("id"))
    def plan = spark.range(10).select(col("id"), col("id").as("k"))
      .withColumn("r", row_number().over(window)).filter(col("r") <= 2)
      .queryExecution.executedPlan
    // Off by default: the window reads a full sort.
    assertTrue(plan.collectFirst { case t: PhotonTopKExec => t }.isEmpty, plan.toString)

    spark.conf.set(PHOTON_TOPK_ENABLED.key, "true")
    spark.conf.set(PHOTON_WINDOW_RANK_FILTER_OPTIMIZATION_ENABLED.key, "true")
    val topK = plan.collectFirst { case t: PhotonTopKExec => t }
    assertTrue(topK.isDefined, plan.toString)
    assertTrue(plan.collectFirst { case s: PhotonSortExec => s }.isEmpty, plan.toString)
  }
}
