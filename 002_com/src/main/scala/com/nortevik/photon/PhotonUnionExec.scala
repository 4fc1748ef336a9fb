package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.SparkPlan

/**
 * A Photon node that puts together the output of several children, each one a Photon stage of
 * its own: the plan segments below it are sized, and their shuffles rewritten, one child at a
 * time.
 */
trait PhotonUnionExecNode extends PhotonizedNode {

  /** The columns of the first child, nullable where a column of any child is. */
  override def output: Seq[Attribute] = children.map(_.output).transpose.map { attrs =>
    attrs.head.withNullability(attrs.exists(_.nullable))
  }

  /**
   * The batches of the children's stages, one after the other (one partition for each partition
   * of each child), handed to the native plan as an adapter hands them.
   */
  override def executeInput(): RDD[NativePlanInputData] = {
    val sparkPlanId = id
    sparkContext.union(children.map(_.executeColumnar())).mapPartitionsInternal { batches =>
      Iterator(new NativePlanInputData(sparkPlanId, CloseableIterator.fromIterator(batches)))
    }
  }

  override def withRecompiledExprs(): PhotonizedNode = this

  /**
   * The native operator of this node: it reads the batches of `executeInput`, so the children
   * (which run as their own stages) are not part of it.
   */
  protected def newUnionExecBuilder(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager,
      tag: ExecNode.Tag): ExecNode.Builder = {
    val builder = ExecNode.newBuilder().setTag(tag).setId(id)
    metrics.values.foreach {
      case m: PhotonMetric =>
        builder.addMetrics(
          ExecNode.Metric.newBuilder().setTag(m.getTag).setIndex(metricsMgr.addMetric(m)))
      case _ =>
    }
    builder
  }
}

/**
 * The Photon form of Spark's UnionExec: each child is a Photon stage, and their batches reach
 * the Photon plan above as they are, like those of an adapter (the proto has no union operator).
 */
case class PhotonUnionExec(children: Seq[SparkPlan]) extends PhotonUnionExecNode {

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode =
    newUnionExecBuilder(ctx, metricsMgr, ExecNode.Tag.ADAPTER).build()

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[SparkPlan]): PhotonUnionExec =
    copy(children = newChildren)
}

/**
 * A Photon shuffle sink over the union of several children, each a Photon stage: the batches of
 * all children are written to the shuffle with one partitioning, as a
 * [[PhotonShuffleExchangeSinkExec]] writes those of its one child.
 */
case class PhotonUnionShuffleExchangeSinkExec(
    override val outputPartitioning: Partitioning,
    @transient part: com.nortevik.photon.proto.Partitioning,
    children: Seq[SparkPlan])
    extends PhotonUnionExecNode {

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    val ssn = ExecNode.ShuffleSinkNode.newBuilder()
      .setPartitioning(part)
      .setIsAetherPipelinedShuffle(false)
      .build()
    newUnionExecBuilder(ctx, metricsMgr, ExecNode.Tag.SHUFFLE_SINK).setShuffleSink(ssn).build()
  }

  /** The proto partitioning is dropped from the canonical form. */
  override protected def canonicalizeImpl(): SparkPlan =
    defaultCanonicalize().asInstanceOf[PhotonUnionShuffleExchangeSinkExec].copy(part = null)

  override protected def stringArgsImpl: Iterator[Any] = Iterator(outputPartitioning)

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[SparkPlan]): PhotonUnionShuffleExchangeSinkExec =
    copy(children = newChildren)
}
