package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{LimitExec, SparkPlan}

/**
 * The Photon limit operators: they pass on the first `limit` rows of their input, which keeps the
 * child's layout, partitioning and order. A local limit does so in each task; a global one over
 * its single partition.
 */
trait PhotonBaseLimitExec extends SparkPlan with PhotonizedNode with LimitExec {

  override def output: Seq[Attribute] = child.output

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  /** A limit has no expressions to recompile. */
  override def withRecompiledExprs(): PhotonizedNode = this

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.LIMIT, Nil)
      .setLimit(ExecNode.LimitNode.newBuilder().setLimit(limit))
      .build()
  }
}
