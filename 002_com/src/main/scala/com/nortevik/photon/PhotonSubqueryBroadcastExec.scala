package com.nortevik.photon

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.{SparkPlan, SubqueryBroadcastExec, SubqueryBroadcastLike, UnaryExecNode}
import org.apache.spark.sql.execution.metric.SQLMetric

/**
 * The dynamic pruning subquery that reads its keys from a Photon plan. Over a broadcast (a
 * [[PhotonBroadcastExchangeExec]] or its query stage) it gives the distinct values of the
 * `index`-th build key of the broadcast relation, as Spark's SubqueryBroadcastExec does. With
 * `isExecutorBroadcast`, the child is a plan that outputs only the distinct keys (extracted from
 * an executor broadcast), and its rows are the result.
 */
case class PhotonSubqueryBroadcastExec(
    name: String,
    index: Int,
    buildKeys: Seq[Expression],
    child: SparkPlan,
    isExecutorBroadcast: Boolean = false)
    extends SubqueryBroadcastLike with UnaryExecNode {

  /** Spark's subquery over the broadcast relation; it does the work for a driver broadcast. */
  @transient private lazy val sparkSubquery = SubqueryBroadcastExec(name, index, buildKeys, child)

  override def output: Seq[Attribute] =
    if (isExecutorBroadcast) child.output else sparkSubquery.output

  override lazy val metrics: Map[String, SQLMetric] = sparkSubquery.metrics

  override def executeCollect(): Array[InternalRow] = {
    if (isExecutorBroadcast) {
      child.executeCollect()
    } else {
      sparkSubquery.executeCollect()
    }
  }

  override protected def doPrepare(): Unit = {
    if (!isExecutorBroadcast) {
      sparkSubquery.prepare()
    }
  }

  override protected def doExecute(): RDD[InternalRow] = {
    throw new UnsupportedOperationException(
      "PhotonSubqueryBroadcastExec does not support the execute() code path.")
  }

  override protected def doCanonicalize(): SparkPlan = {
    val keys = buildKeys.map(k => QueryPlan.normalizeExpressions(k, child.output))
    copy(name = "dpp", buildKeys = keys, child = child.canonicalized)
  }

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonSubqueryBroadcastExec =
    copy(child = newChild)
}
