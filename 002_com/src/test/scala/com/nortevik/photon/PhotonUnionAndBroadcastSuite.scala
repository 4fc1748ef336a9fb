/*
 * Checks how the session's Photon stage compiler plans unions, secure views and broadcasts, and
 * how PhotonSubqueryBroadcastExec yields the keys for dynamic pruning. Every test runs on two
 * local threads with adaptive execution off, so executedPlan shows the compiled nodes directly and
 * not behind an adaptive root. protoPlan marshals a node to its ExecNode proto, and the tests read
 * the tag and the number of children of the native operator from it. Where a query is built
 * through the DataFrame API, it is also collected to show that the compiled plan runs.
 */
package com.nortevik.photon

import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.BoundReference
import org.apache.spark.sql.execution.{SecureViewUnaryExecNode, SparkPlan}
import org.apache.spark.sql.execution.exchange.BroadcastExchangeExec
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinExec, HashedRelationBroadcastMode}
import org.apache.spark.sql.functions.{broadcast, col}
import org.apache.spark.sql.types.LongType

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl

/**
 * Photon unions, secure views and broadcasts as the session's Photon stage compiler makes them,
 * and the Photon broadcast subquery of dynamic pruning.
 */
class PhotonUnionAndBroadcastSuite {

  /**
   * With adaptive execution off, collectFirst on executedPlan reaches the Photon nodes without the
   * query having to run first.
   */
  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[2]", "spark.sql.adaptive.enabled" -> "false")(f)

  /**
   * Builds a new marshalling context and metrics manager on each call, so nothing carries over
   * from one marshalled node to the next.
   */
  private def protoPlan(node: PhotonizedNode): ExecNode =
    node.protoPlan(new MarshallingContextImpl(false, true), new PhotonMetricsManager)

  @Test
  def aUnionOfPhotonPlansRunsEachChildAsAStageOfItsOwn(): Unit = withSession { spark =>
    // Both sides are ranges, one of them filtered, so the union gets two children and each
    // compiles to a result stage.
    val df = spark.range(10).union(spark.range(5).filter("id > 1"))
    val plan = df.queryExecution.executedPlan
    val union = plan.collectFirst { case u: PhotonUnionExec => u }
    assertTrue(union.isDefined, plan.toString)
    assertEquals(2, union.get.children.size)
    assertTrue(union.get.children.forall(_.isInstanceOf[PhotonResultStageExec]), plan.toString)
    // The union's native operator reads the stages' batches; the stages are not part of it.
    val node = protoPlan(union.get)
    // An ADAPTER node with no children shows that the union reads batches handed to it and does
    // not embed the operators of its stages.
    assertEquals(ExecNode.Tag.ADAPTER, node.getTag)
    assertEquals(0, node.getChildrenCount)
    // The union's input has as many partitions as its children together, so each partition of a
    // child becomes one input partition.
    assertEquals(union.get.children.map(_.executeColumnar().getNumPartitions).sum,
      union.get.executeInput().getNumPartitions)
    df.collect()
  }

  @Test
  def aUnionWithANonPhotonChildStaysSparks(): Unit = withSession { spark =>
    import spark.implicits._
    // Under a limit, so that the union is not the query's last node, which the session plans
    // with its local rows apart.
    val df = spark.range(3).toDF().union(Seq(7L).toDF("id")).limit(2)
    // The Seq side is a local relation, not a Photon plan, so no PhotonUnionExec may appear
    // anywhere in the plan.
    val plan = df.queryExecution.executedPlan
    assertTrue(plan.collectFirst { case u: PhotonUnionExec => u }.isEmpty, plan.toString)
  }

  @Test
  def aBroadcastThatASparkJoinReadsIsCollectedFromItsPhotonStage(): Unit = withSession { spark =>
    import spark.implicits._
    // The probe side is not a Photon plan, so the join stays Spark's.
    val df = Seq(1L, 2L).toDF("k").join(broadcast(spark.range(10)), col("k") === col("id"))
    // The plan must hold no PhotonBroadcastHashJoinExec, and it must hold Spark's
    // BroadcastHashJoinExec instead.
    val plan = df.queryExecution.executedPlan
    assertTrue(plan.collectFirst { case j: PhotonBroadcastHashJoinExec => j }.isEmpty,
      plan.toString)
    val join = plan.collectFirst { case j: BroadcastHashJoinExec => j }
    assertTrue(join.isDefined, plan.toString)
    // get throws if the build side of the join was not compiled to a PhotonBroadcastExchangeExec.
    val exchange = join.get.right.collectFirst { case e: PhotonBroadcastExchangeExec => e }.get
    // The stage's rows come through the transition Spark inserts.
    assertTrue(exchange.child.find(_.isInstanceOf[PhotonResultStageExec]).isDefined, plan.toString)
    df.collect()
    // After collect, the relation future is done and collectTime is among the metrics, so the
    // broadcast was really gathered from its Photon stage for Spark's join.
    assertTrue(exchange.relationFuture.isDone)
    assertTrue(exchange.metrics.contains("collectTime"))
  }

  @Test
  def aSecureViewOverAPhotonPlanAddsNoNativeOperator(): Unit = withSession { spark =>
    val context = new PhotonStageCompilerContext(mutable.HashMap(), mutable.HashSet())
    val range = spark.range(4).queryExecution.sparkPlan
    // The compiler is applied directly to a SecureViewUnaryExecNode over the range's sparkPlan,
    // outside any query execution.
    val compiled = PhotonStageCompiler(context)(SecureViewUnaryExecNode("v", range))
    val view = compiled.collectFirst { case v: PhotonSecureViewExec => v }
    assertTrue(view.isDefined, compiled.toString)
    assertEquals("v", view.get.viewName)
    // The view's proto carries the range source's tag, so the view wraps its child without a
    // native operator of its own.
    assertEquals(ExecNode.Tag.RANGE_SRC, protoPlan(view.get).getTag)
  }

  @Test
  def aSubqueryBroadcastGivesTheDistinctKeysOfTheBroadcastOrTheKeyPlansRows(): Unit =
    withSession { spark =>
      // Spark's plans give the rows here.
      spark.conf.set(PHOTON_ENABLED.key, "false")
      val rows: SparkPlan = spark.range(6).selectExpr("id % 3 AS k").queryExecution.executedPlan
      val key = BoundReference(0, LongType, nullable = false)
      // The relation is keyed on column 0, which holds id % 3: over six rows that is 0, 1, 2, 0,
      // 1, 2.
      val exchange = BroadcastExchangeExec(HashedRelationBroadcastMode(Seq(key)), rows)
      val fromBroadcast = PhotonSubqueryBroadcastExec("dpp", 0, rows.output, exchange)
      assertFalse(fromBroadcast.isExecutorBroadcast)
      // Read through the broadcast, the keys come back without duplicates: the six rows above give
      // the set of 0, 1 and 2.
      assertEquals(Set(0L, 1L, 2L), fromBroadcast.executeCollect().map(_.getLong(0)).toSet)

      val keys: SparkPlan = spark.range(2).queryExecution.executedPlan
      // The last argument, left out for fromBroadcast where isExecutorBroadcast is false, is true
      // here, and the keys come straight from the rows of range(2), that is 0 then 1 in order.
      val fromExecutors = PhotonSubqueryBroadcastExec("dpp", 0, keys.output, keys, true)
      assertEquals(Seq(0L, 1L), fromExecutors.executeCollect().map(_.getLong(0)).toSeq)
      // The output attributes are those passed in, the output of the key plan.
      assertEquals(keys.output, fromExecutors.output)
    }
}
