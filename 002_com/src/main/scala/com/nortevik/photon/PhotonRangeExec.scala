/*
 * Wraps a Spark RangeExec as a Photon leaf node. The wrapped node supplies the output,
 * partitioning, ordering and statistics. protoPlan sends start, end, step and slice count to the
 * native engine as a RANGE_SRC node, and executeInput gives only one placeholder input per slice.
 */
package com.nortevik.photon

import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{RangeExec, SparkPlan}
import org.apache.spark.sql.execution.SparkPlanEdge._

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext

case class PhotonRangeExec (rangeExec: RangeExec) extends PhotonizedLeafNode {
  // One empty input per slice; the native range node produces the actual values.
  override def executeInput(): RDD[NativePlanInputData] = {
    // An empty range gets an RDD with no partitions, so no task runs; otherwise numSlices = 4
    // gives four partitions holding one index each.
    val rdd = if (rangeExec.isEmptyRange) {
      sparkContext.emptyRDD[Int]
    } else {
      sparkContext.parallelize(0 until rangeExec.numSlices, rangeExec.numSlices)
    }
    // Partition contents are discarded; only the partition count reaches the native side.
    rdd.mapPartitionsInternal { _ => Iterator(new NativePlanInputData())}
  }

  override def output: Seq[Attribute] = rangeExec.output

  override def outputPartitioning: Partitioning = rangeExec.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = rangeExec.outputOrdering

  override def aetherNumPartitions: Int = {
    // An empty range skips this check, so it may report zero slices without failing.
    if (!rangeExec.isEmptyRange && rangeExec.numSlices < 1) {
      throw new IllegalArgumentException("Positive number of partitions required")
    }
    rangeExec.numSlices
  }

  override def aetherTaskAffinityKeys: Seq[Long] = Nil

  override def computeStats(): Statistics = rangeExec.stats

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager)
    : ExecNode = {
    val rangeNode = ExecNode.RangeNode.newBuilder
      .setStart(rangeExec.start)
      .setEnd(rangeExec.end)
      .setStep(rangeExec.step)
      .setNumSlices(rangeExec.numSlices)
      .build
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.RANGE_SRC, Nil).setRange(rangeNode).build()
  }

  override def withRecompiledExprs(): PhotonizedNode = this

  override def canonicalizeImpl(): SparkPlan = {
    // Canonicalizes the wrapper generically, then replaces the inner RangeExec with its canonical
    // form.
    defaultCanonicalize().asInstanceOf[PhotonRangeExec]
      .copy(rangeExec = rangeExec.doCanonicalize().asInstanceOf[RangeExec])
  }

  override def stringArgsImpl(): Iterator[Any] = {
    defaultStringArgs
  }
}
