/*
 * Exposes the runtime filter data of a shuffle map stage as a plan node whose input is handed to
 * the native engine. Output columns, partitioning and fetch metrics all come from the child's
 * runtime filter side, and the node adds its own read and decompression metrics. Each partition's
 * input streams are grouped into one native input keyed by this node's id, and the native plan
 * sees only a RUNTIME_FILTER_SOURCE node with no children.
 */
package com.nortevik.photon

import java.io.InputStream

import scala.collection.JavaConverters._

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.rdd.RDDEdge._

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.Tag
import com.nortevik.sql.serialization.marshalling.MarshallingContext

case class PhotonRuntimeFilterSourceExec(override val child: PhotonShuffleMapStageExec)
  extends PhotonizedNode with UnaryExecNode {
  override protected def withNewChildInternal(
    newChild: SparkPlan): PhotonRuntimeFilterSourceExec = {
    // Any other child type fails here with a ClassCastException.
    copy(child = newChild.asInstanceOf[PhotonShuffleMapStageExec])
  }

  override def executeInput(): RDD[NativePlanInputData] = {
    // Copied to a local so the partition closure captures a value rather than this node.
    val sparkPlanId = id
    val runtimeFilterRDD = child.getRuntimeFilterRDD().asInstanceOf[RDD[InputStream]]
    // All runtime filter streams of a partition feed a single native input.
    runtimeFilterRDD.mapPartitionsInternal { inputStreamIterator =>
      // Even a partition with no streams yields exactly one input, wrapping an empty iterator.
      Iterator(
        NativePlanInputData.fromInputStreamIterator(
          sparkPlanId,
          CloseableIterator.fromIterator(
            inputStreamIterator
              .map(new NativeInputStream(_)).asJava),
          false
        )
      )
    }
  }

  override def outputPartitioning: Partitioning = child.runtimeFilterOutputPartitioning

  override def output: Seq[Attribute] = child.runtimeFilterOutput

  /**
   * Lazy, so the metric objects are created once per instance, on first use.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] = Map(
    PhotonMetrics.numBytesRead(sparkContext),
    PhotonMetrics.numUncompressedBytesRead(sparkContext),
    PhotonMetrics.decompressionTimeNs(sparkContext)
  ) ++ child.fetchRuntimeFilterMetrics

  override protected def stringArgsImpl: Iterator[Any] = defaultStringArgs

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonRuntimeFilterSourceExec.recompileProtos(this)
  }

  override def protoPlan(
      ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    // Nil means no child node is marshalled; the data arrives through executeInput.
    newExecBuilder(ctx, metricsMgr, Tag.RUNTIME_FILTER_SOURCE, Nil).build()
  }

  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize
}

object PhotonRuntimeFilterSourceExec extends PhotonizedNodeBuilder {
  def tryCreate(newChild: PhotonShuffleMapStageExec): Option[PhotonRuntimeFilterSourceExec] = {
    // Creation never fails.
    Some(PhotonRuntimeFilterSourceExec(newChild))
  }

  def recompileProtos(plan: PhotonRuntimeFilterSourceExec): PhotonRuntimeFilterSourceExec = {
    // The node carries no state beyond its child, so a fresh copy is all recompiling needs.
    PhotonRuntimeFilterSourceExec(plan.child)
  }
}
