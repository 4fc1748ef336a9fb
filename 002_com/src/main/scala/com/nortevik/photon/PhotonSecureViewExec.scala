package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/**
 * The Photon form of a secure view's node (SecureViewUnaryExecNode): it marks where the view's
 * plan begins and adds no operator of its own, so its native plan is its child's.
 *
 * @param name
 *   Name of the securable view.
 */
case class PhotonSecureViewExec(name: String, child: SparkPlan)
    extends PhotonizedNode with UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def withRecompiledExprs(): PhotonizedNode = this

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode =
    child.asInstanceOf[PhotonizedNode].protoPlan(ctx, metricsMgr)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonSecureViewExec =
    copy(child = newChild)
}
