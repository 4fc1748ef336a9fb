// Stand-in for the private Spark fork's SubqueryBroadcastExec, which is a SubqueryBroadcastLike and
// takes `isExecutorBroadcast`: the keys then come from its child's rows (the distinct keys that an
// executor broadcast's key extraction plan collects) rather than from a broadcast relation on the
// driver, which stock Spark 3.4's SubqueryBroadcastExec reads and which does the work otherwise.
// The fork's 5-argument `SubqueryBroadcastExec(...)` is `SubqueryBroadcastExecEdge(...)`.
package org.apache.spark.sql.execution

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.metric.SQLMetric

case class SubqueryBroadcastExecEdge(
    name: String,
    index: Int,
    buildKeys: Seq[Expression],
    child: SparkPlan,
    isExecutorBroadcast: Boolean = false)
  extends SubqueryBroadcastLike with UnaryExecNode {

  @transient private lazy val sparkSubquery = SubqueryBroadcastExec(name, index, buildKeys, child)

  override def output: Seq[Attribute] =
    if (isExecutorBroadcast) child.output else sparkSubquery.output

  override lazy val metrics: Map[String, SQLMetric] = sparkSubquery.metrics

  override def executeCollect(): Array[InternalRow] =
    if (isExecutorBroadcast) child.executeCollect() else sparkSubquery.executeCollect()

  override protected def doPrepare(): Unit = if (!isExecutorBroadcast) sparkSubquery.prepare()

  override protected def doExecute(): RDD[InternalRow] =
    throw new UnsupportedOperationException(s"$nodeName does not support the execute() code path.")

  override protected def doCanonicalize(): SparkPlan = {
    val keys = buildKeys.map(k => QueryPlan.normalizeExpressions(k, child.output))
    copy(name = "dpp", buildKeys = keys, child = child.canonicalized)
  }

  override protected def withNewChildInternal(newChild: SparkPlan): SubqueryBroadcastExecEdge =
    copy(child = newChild)
}
