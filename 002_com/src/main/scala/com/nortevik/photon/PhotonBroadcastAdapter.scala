package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/**
 * The build side of a Photon broadcast join: the columnar batches of `child` (a Photon stage),
 * encoded as [[SerializableColumnarBatch]]es and broadcast once, when the join's native plan is
 * first made. The native join reads them through the broadcast's id; the
 * [[PhotonCleanupListener]] unpersists the broadcast when the query ends.
 */
case class PhotonBroadcastAdapter(child: SparkPlan) extends PhotonizedNode with UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  /** The broadcast, once it was made. */
  @transient var materializedBroadcast: Option[Broadcast[Array[SerializableColumnarBatch]]] = None

  /** The broadcast of the child's batches, made on first use. */
  def broadcastValue: Broadcast[Array[SerializableColumnarBatch]] = synchronized {
    if (materializedBroadcast.isEmpty) {
      // The stage reuses one batch, so each batch is encoded before the next is pulled.
      val batches = child.executeColumnar().mapPartitionsInternal { iter =>
        iter.map(SerializableColumnarBatch.encode)
      }.collect()
      materializedBroadcast = Some(sparkContext.broadcast(batches))
    }
    materializedBroadcast.get
  }

  /** The broadcasts this node made, each with the id of the plan node that made it. */
  def broadcasts: Seq[(Int, Broadcast[Array[SerializableColumnarBatch]])] =
    materializedBroadcast.map(id -> _).toSeq

  override def withRecompiledExprs(): PhotonizedNode = this

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode =
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.ADAPTER, Nil).build()

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonBroadcastAdapter =
    copy(child = newChild)
}
