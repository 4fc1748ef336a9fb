/*
 * Tests how the Photon stage compiler of a PhotonTestSession, with adaptive execution off, turns
 * Spark's broadcast joins into Photon joins. For hash and nested-loop joins, it finds the Photon
 * join in the executed plan and runs the query so that the build side's PhotonBroadcastAdapter
 * materializes its broadcast. It then checks that the join's marshalled ExecNode names that
 * broadcast by id. It also checks that a join whose build side Photon cannot run stays Spark's,
 * and that a PhotonCleanupListener cleans up the broadcast of each finished Photon query once.
 */
package com.nortevik.photon

import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.scheduler.LiveListenerBusEdge
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.joins.BroadcastHashJoinExec
import org.apache.spark.sql.functions.{broadcast, col}

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl

/**
 * Photon broadcast joins as the session's Photon stage compiler makes them from Spark's, their
 * broadcast build side, and the cleanup of that broadcast when the query ends.
 */
class PhotonBroadcastJoinSuite {

  private def withSession(f: SparkSession => Unit): Unit =
    // Adaptive execution is off so the executed plan is fixed before running and its node classes
    // can be matched.
    PhotonTestSession.withSession("local[2]", "spark.sql.adaptive.enabled" -> "false")(f)

  private def protoPlan(node: PhotonizedNode): ExecNode =
    // Marshals the node's plan to its ExecNode proto with a fresh marshalling context and metrics
    // manager.
    node.protoPlan(new MarshallingContextImpl(false, true), new PhotonMetricsManager)

  @Test
  def aBroadcastHashJoinRunsAsAPhotonJoinOverABroadcastOfItsBuildStage(): Unit = withSession {
    spark =>
      // Keys 3 to 9 remain after the filter, so the build side has a filter of its own to run as a
      // Photon stage.
      val build = spark.range(10).filter("id > 2").withColumnRenamed("id", "k")
      val df = spark.range(100).join(broadcast(build), col("id") === col("k"))
      val plan = df.queryExecution.executedPlan
      val join = plan.collectFirst { case j: PhotonBroadcastHashJoinExec => j }
      assertTrue(join.isDefined, plan.toString)
      // The join uses a driver-side broadcast, not an executor broadcast.
      assertFalse(join.get.isExecutorBroadcast)
      val adapter = join.get.buildPlan.asInstanceOf[PhotonBroadcastAdapter]
      // The build side runs as a Photon stage of its own, below the adapter.
      assertTrue(adapter.child.isInstanceOf[PhotonResultStageExec], plan.toString)
      assertTrue(join.get.streamedPlan.isInstanceOf[PhotonizedNode], plan.toString)
      // Planning alone broadcasts nothing, so the adapter holds no broadcast until the query runs.
      assertTrue(adapter.materializedBroadcast.isEmpty)
      df.collect()

      // Running the query broadcast the build stage's batches; the native join reads them by id.
      assertTrue(adapter.materializedBroadcast.isDefined)
      val node = protoPlan(join.get)
      assertEquals(ExecNode.Tag.HASH_JOIN, node.getTag)
      assertTrue(node.getHashJoin.getIsBroadcastInput)
      assertEquals(adapter.broadcastValue.id, node.getHashJoin.getBroadcastIdForBroadcast)
      // The proto's row count for the broadcast is 0, even though the build side has 7 rows.
      assertEquals(0L, node.getHashJoin.getBroadcastNumRows)
      // After one run the adapter keeps exactly one pair of its plan id and the broadcast.
      assertEquals(Seq((adapter.id, adapter.broadcastValue)), adapter.broadcasts)
  }

  @Test
  def aBroadcastNestedLoopJoinRunsAsAPhotonJoin(): Unit = withSession { spark =>
    val build = spark.range(5).withColumnRenamed("id", "k")
    // A non-equi condition, so Spark plans a broadcast nested loop join with the broadcast side on
    // the right.
    val df = spark.range(20).join(broadcast(build), col("id") > col("k"))
    val plan = df.queryExecution.executedPlan
    val join = plan.collectFirst { case j: PhotonBroadcastNestedLoopJoinExec => j }
    assertTrue(join.isDefined, plan.toString)
    df.collect()
    // The right child is the adapter because the right side is the broadcast one.
    val adapter = join.get.right.asInstanceOf[PhotonBroadcastAdapter]
    val node = protoPlan(join.get)
    assertEquals(ExecNode.Tag.NESTED_LOOP_JOIN, node.getTag)
    assertEquals(ExecNode.BuildSide.BUILD_RIGHT, node.getNestedLoopJoin.getBuildSide)
    assertEquals(adapter.broadcastValue.id, node.getNestedLoopJoin.getBroadcastIdForBroadcast)
    // The id > k predicate is carried in the proto as the join condition.
    assertTrue(node.getNestedLoopJoin.hasCondition)
  }

  @Test
  def aJoinWhoseBuildSideIsNotPhotonStaysSparks(): Unit = withSession { spark =>
    // Sampling is not Photon's, so the broadcast exchange reads Spark rows.
    val df = spark.range(100).join(broadcast(spark.range(10).sample(0.5)), "id")
    val plan = df.queryExecution.executedPlan
    // Spark's hash join remains, and no Photon hash join replaces it.
    assertTrue(plan.collectFirst { case j: BroadcastHashJoinExec => j }.isDefined, plan.toString)
    assertTrue(plan.collectFirst { case j: PhotonBroadcastHashJoinExec => j }.isEmpty)
    df.collect()
  }

  @Test
  def theCleanupListenerUnpersistsTheBroadcastOfAFinishedQuery(): Unit = withSession { spark =>
    // Listener callbacks run on the listener bus thread, so the buffer is guarded by its own lock
    // both there and in the test.
    val cleaned = mutable.ArrayBuffer[(Int, Long)]()
    val listener = new PhotonCleanupListener {
      override protected def cleanupBroadcast(
          sparkPlanId: Int,
          broadcast: Broadcast[Array[SerializableColumnarBatch]]): Unit = {
        cleaned.synchronized(cleaned += ((sparkPlanId, broadcast.id)))
        // Still delegates, so the broadcast is actually cleaned up as well as recorded.
        super.cleanupBroadcast(sparkPlanId, broadcast)
      }
    }
    val sc = spark.sparkContext
    sc.addSparkListener(listener)
    val build = spark.range(10).withColumnRenamed("id", "k")
    val df = spark.range(100).join(broadcast(build), col("id") === col("k"))
    df.collect()
    // Waits until the listener bus has delivered the query's events, so cleaned is complete before
    // it is read.
    LiveListenerBusEdge.waitUntilEmpty(sc)
    val adapter = df.queryExecution.executedPlan.collectFirst {
      case a: PhotonBroadcastAdapter => a
    }.get
    // Exactly the adapter's broadcast, recorded once under the adapter's plan id.
    assertEquals(Seq((adapter.id, adapter.broadcastValue.id)), cleaned.synchronized(cleaned.toSeq))

    // A query without a Photon broadcast leaves nothing to clean up.
    spark.range(10).filter("id > 2").collect()
    LiveListenerBusEdge.waitUntilEmpty(sc)
    // Still one entry, because the second query had no Photon broadcast to clean.
    assertEquals(1, cleaned.synchronized(cleaned.size))
  }
}
