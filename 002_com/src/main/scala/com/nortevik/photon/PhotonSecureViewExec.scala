package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.vectorized.ColumnarBatch

/**
 * The boundary of a secure view in a physical plan (the Photon form of SecureViewUnaryExecNode):
 * it names the view and passes its child's rows or batches through unchanged, so that what lies
 * below it stays marked as the view's. It adds no native operator: in a Photon plan, its native
 * plan is its child's.
 */
case class PhotonSecureViewExec(viewName: String, child: SparkPlan)
    extends PhotonizedNode with UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def supportsColumnar: Boolean = child.supportsColumnar

  override protected def doExecute(): RDD[InternalRow] = child.execute()

  override protected def doExecuteColumnar(): RDD[ColumnarBatch] = child.executeColumnar()

  override def withRecompiledExprs(): PhotonizedNode = this

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode =
    child.asInstanceOf[PhotonizedNode].protoPlan(ctx, metricsMgr)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonSecureViewExec =
    copy(child = newChild)
}
