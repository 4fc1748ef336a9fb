/*
 * Feeds a child Spark plan's row output into a native columnar plan. In each partition, rows are
 * normalized to UnsafeRow, wrapped in a NativeRowBatchIterator, and emitted as one
 * NativePlanInputData tagged with this node's id. The marshalled plan holds only a ROW_TO_COLUMNAR
 * node. Schema, partitioning and ordering come unchanged from the child.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonMetrics._
import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import scala.collection.JavaConverters._

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder, UnsafeProjection, UnsafeRow}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{RowToColumnarTransition, SparkPlan}
import org.apache.spark.rdd.RDDEdge._

/**
 * The bridge operator for converting an input spark plan into a photon plan.
 */
case class PhotonRowToColumnarExec(child: SparkPlan)
    extends SparkPlan
    with PhotonizedNode
    with RowToColumnarTransition {

  override def executeInput(): RDD[NativePlanInputData] = {
    // Copying id into a local means the partition closure captures just this value, not the plan
    // node.
    val sparkPlanId = id
    child.execute().mapPartitionsInternal { rowIterator =>
      // The projection is built once per partition. Rows already in UnsafeRow form pass through as
      // the same object.
      val toUnsafeRow = UnsafeProjection.create(schema)
      val unsafeRowIterator: Iterator[UnsafeRow] = rowIterator.map {
        case ur: UnsafeRow => ur
        case other => toUnsafeRow(other)
      }
      val nativeRowIterator = new NativeRowBatchIterator(unsafeRowIterator.asJava)
      // Each partition yields exactly one element, which wraps its entire row stream.
      Iterator(new NativePlanInputData(sparkPlanId, nativeRowIterator))
    }
  }

  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    peakMemoryUsage(sparkContext),
    maxBytesPerRow(sparkContext),
    bufferingTimeNs(sparkContext),
    pivotingTimeNs(sparkContext),
    bytesCopied(sparkContext),
    varLenBytesCopied(sparkContext)
  )

  override def output: Seq[Attribute] = child.output
  override def outputPartitioning: Partitioning = child.outputPartitioning
  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  /**
   * This node holds no expressions, so it returns itself.
   */
  override def withRecompiledExprs(): PhotonizedNode = this

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode =
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.ROW_TO_COLUMNAR, Nil)
      .build()

  override def canonicalizeImpl(): SparkPlan = defaultCanonicalize

  override def stringArgsImpl = defaultStringArgs

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonRowToColumnarExec = copy(child = newChild)
}
