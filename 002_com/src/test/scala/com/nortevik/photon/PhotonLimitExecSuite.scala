/*
 * Checks how a Spark limit becomes Photon limits: under a filter, a Photon global limit over a
 * Photon local limit inside a Photon result stage. It also checks that the global limit demands
 * all rows in one partition, and that a limit with an offset stays Spark's. Each test plans in a
 * session from withSession and reads the executed plan. The first test also marshals the global
 * limit into its native node to check each limit's tag and row count.
 */
package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.physical.AllTuples
import org.apache.spark.sql.execution.GlobalLimitExec

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl

/** The Photon limits, as the session's Photon stage compiler makes them from Spark's limits. */
class PhotonLimitExecSuite {

  /**
   * With adaptive execution off, the executed plan is the final tree itself rather than an
   * adaptive wrapper, so collectFirst and find reach the Photon nodes directly.
   */
  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[2]", "spark.sql.adaptive.enabled" -> "false")(f)

  @Test
  def aLimitBelowAFilterRunsAsPhotonLimits(): Unit = withSession { spark =>
    // The filter above the limit keeps the limit out of the plan's root. There Spark would plan a
    // collect-limit rather than a global and local limit pair.
    val df = spark.range(0, 100, 1, 1).limit(5).filter("id > 1")
    val plan = df.queryExecution.executedPlan
    val global = plan.collectFirst { case g: PhotonGlobalLimitExec => g }
    assertTrue(global.isDefined, plan.toString)
    assertTrue(global.get.child.isInstanceOf[PhotonLocalLimitExec], plan.toString)
    assertTrue(plan.find(_.isInstanceOf[PhotonResultStageExec]).isDefined, plan.toString)
    // Runs the planned query end to end; only that it completes is checked, not its rows.
    df.collect()

    // The native plan names each limit with its row count.
    val node = global.get.protoPlan(new MarshallingContextImpl(false, true),
      new PhotonMetricsManager)
    // The outer node is the global limit and its first child the local limit; both carry the same
    // count of 5 from limit(5).
    assertEquals(ExecNode.Tag.LIMIT, node.getTag)
    assertEquals(5, node.getLimit.getLimit)
    assertEquals(ExecNode.Tag.LIMIT, node.getChildren(0).getTag)
    assertEquals(5, node.getChildren(0).getLimit.getLimit)
  }

  @Test
  def aGlobalLimitNeedsAllRowsInOnePartition(): Unit = withSession { spark =>
    // With two input partitions each one has its own local limit. The AllTuples requirement then
    // forces the rows into a single partition below the global limit.
    val plan = spark.range(0, 100, 1, 2).limit(5).filter("id > 1").queryExecution.executedPlan
    val global = plan.collectFirst { case g: PhotonGlobalLimitExec => g }
    assertTrue(global.isDefined, plan.toString)
    assertEquals(Seq(AllTuples), global.get.requiredChildDistribution)
    assertEquals(1, global.get.child.outputPartitioning.numPartitions, plan.toString)
    assertTrue(plan.find(_.isInstanceOf[PhotonLocalLimitExec]).isDefined, plan.toString)
  }

  @Test
  def aLimitWithAnOffsetStaysSparks(): Unit = withSession { spark =>
    // The offset(2) ahead of the limit makes the compiler leave Spark's GlobalLimitExec in place.
    val plan = spark.range(0, 100, 1, 1).offset(2).limit(5).filter("id > 1")
      .queryExecution.executedPlan
    assertTrue(plan.find(_.isInstanceOf[GlobalLimitExec]).isDefined, plan.toString)
    assertTrue(plan.find(_.isInstanceOf[PhotonGlobalLimitExec]).isEmpty, plan.toString)
  }
}
