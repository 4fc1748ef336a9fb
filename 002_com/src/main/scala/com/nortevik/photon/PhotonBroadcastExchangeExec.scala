package com.nortevik.photon

import java.util.UUID
import java.util.concurrent.{Future => JFuture}

import scala.concurrent.Future

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.{BroadcastMode, BroadcastPartitioning, Partitioning}
import org.apache.spark.sql.execution.{ColumnarToRowExec, SparkPlan}
import org.apache.spark.sql.execution.exchange.{BroadcastExchangeExec, BroadcastExchangeLike}
import org.apache.spark.sql.execution.metric.SQLMetric

/**
 * The broadcast exchange of a Photon plan that a Spark operator reads: the rows of the child's
 * Photon stage are collected to the driver, turned into the relation `mode` gives and broadcast,
 * as Spark's BroadcastExchangeExec does (with its metrics, `collectTime` among them).
 */
case class PhotonBroadcastExchangeExec(mode: BroadcastMode, child: SparkPlan)
    extends BroadcastExchangeLike {

  /**
   * Spark's broadcast exchange over the rows of the Photon stage; it does the work. Spark gives
   * the stage's rows through the transition it inserts below this node.
   */
  @transient private lazy val sparkBroadcast =
    BroadcastExchangeExec(mode, if (child.supportsColumnar) ColumnarToRowExec(child) else child)

  override def output: Seq[Attribute] = child.output

  override def outputPartitioning: Partitioning = BroadcastPartitioning(mode)

  override lazy val metrics: Map[String, SQLMetric] = sparkBroadcast.metrics

  override lazy val runId: UUID = sparkBroadcast.runId

  override def relationFuture: JFuture[Broadcast[Any]] = sparkBroadcast.relationFuture

  override def completionFuture: Future[Broadcast[Any]] = sparkBroadcast.completionFuture

  override def runtimeStatistics: Statistics = sparkBroadcast.runtimeStatistics

  override protected def doPrepare(): Unit = sparkBroadcast.prepare()

  override protected def doExecute(): RDD[InternalRow] = {
    throw new UnsupportedOperationException(s"$nodeName does not support the execute() code path")
  }

  override def doExecuteBroadcast[T](): Broadcast[T] =
    sparkBroadcast.executeBroadcast[T]()

  override protected def doCanonicalize(): SparkPlan =
    PhotonBroadcastExchangeExec(mode.canonicalized, child.canonicalized)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonBroadcastExchangeExec =
    copy(child = newChild)
}
