/*
 * Wraps a shuffle child so its shuffled partition streams can be fed to a native plan.
 * executeInput first picks the shuffle RDD that matches the child's form, then turns each
 * partition's streams into one native input tagged with this plan's id. Metrics combine three read
 * metrics with fetch metrics found by looking through the reuse, query-stage and AQE-read
 * wrappers. The proto form is a SHUFFLE_SOURCE node with no expressions.
 */
package com.nortevik.photon

import scala.collection.JavaConverters._

import com.nortevik.photon.PhotonShuffleExchangeSourceExec.recompileProtos
import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.adaptive.{AQEShuffleReadExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._
import org.apache.spark.sql.execution.exchange.ReusedExchangeExec
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.rdd.RDDEdge._

/**
 * A bridge that provides Spark's shuffle data as input to a native plan.
 *
 * Runs the child shuffle and translates the shuffled data into a format usable by Photon.
 */
case class PhotonShuffleExchangeSourceExec(
    override val child: SparkPlan
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def output: Seq[Attribute] = child.output

  override def executeInput(): RDD[NativePlanInputData] = {
    // Executes the child's shuffle and exposes the shuffled streams as a native input.
    val sparkPlanId = id
    val plan = child
    val shuffleRDD = {
      // Only these four child forms are matched, and a reused exchange counts only when it wraps a
      // PhotonShuffleExchangeExec.
      plan match {
        case p: PhotonShuffleExchangeExec => p.executeShuffle()
        case re: ReusedExchangeExec if re.child.isInstanceOf[PhotonShuffleExchangeExec] =>
          re.child.asInstanceOf[PhotonShuffleExchangeExec].executeShuffle()
        case g: ShuffleQueryStageExec => g.shuffleRDD
        case a: AQEShuffleReadExec => a.shuffleRDD
      }
    }
    // Each partition yields exactly one NativePlanInputData, which lazily wraps every stream that
    // partition received.
    shuffleRDD.mapPartitionsInternal { inputStreamIterator =>
      Iterator(
        NativePlanInputData.fromInputStreamIterator(
          sparkPlanId,
          CloseableIterator.fromIterator(
            inputStreamIterator.map(new NativeInputStream(_)).asJava
          ),
          true
        )
      )
    }
  }

  /**
   * Walks down through query-stage and AQE-read wrappers to the exchange that owns the fetch
   * metrics. Unlike executeInput, forms it does not recognise give an empty map, for example an
   * AQE read over a non-stage child.
   */
  private def getFetchMetrics(plan: SparkPlan): Map[String, SQLMetric] = {
    plan match {
      case g: PhotonShuffleExchangeExec => g.fetchMetrics
      case re: ReusedExchangeExec if re.child.isInstanceOf[PhotonShuffleExchangeExec] =>
        re.child.asInstanceOf[PhotonShuffleExchangeExec].fetchMetrics
      case g: ShuffleQueryStageExec => getFetchMetrics(g.plan)
      case a: AQEShuffleReadExec =>
        a.child match {
          case g: ShuffleQueryStageExec => getFetchMetrics(g.plan)
          case _ => Map[String, SQLMetric]()
        }
      case _ => Map[String, SQLMetric]()
    }
  }

  /**
   * Lazy, so the metrics are created once per node instance. Because ++ keeps the right-hand
   * entry, a fetch metric with the same key as a read metric replaces it.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] = {
    Map(
      PhotonMetrics.numBytesRead(sparkContext),
      PhotonMetrics.numUncompressedBytesRead(sparkContext),
      PhotonMetrics.decompressionTimeNs(sparkContext)
    ) ++ getFetchMetrics(child)
  }

  override def withRecompiledExprs(): PhotonizedNode = recompileProtos(this)

  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager): ExecNode = {
    newExecBuilder(ctx, metricsMgr, tag = ExecNode.Tag.SHUFFLE_SOURCE, exprs = Nil)
      .build()
  }

  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize

  override protected def stringArgsImpl: Iterator[Any] = defaultStringArgs

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonShuffleExchangeSourceExec =
    copy(child = newChild)
}

object PhotonShuffleExchangeSourceExec extends PhotonizedNodeBuilder {

  /**
   * Never returns None; every child is accepted here.
   */
  def tryCreate(newChild: SparkPlan): Option[PhotonShuffleExchangeSourceExec] =
    Some(PhotonShuffleExchangeSourceExec(newChild))

  /**
   * Recompile expression protos. Used by withRecompiledExprs().
   */
  def recompileProtos(plan: PhotonShuffleExchangeSourceExec): PhotonShuffleExchangeSourceExec = {
    // PhotonShuffleExchangeSourceExec only contains Attribute and it does not have Photon
    // Expr. There is nothing to recompile.
    PhotonShuffleExchangeSourceExec(plan.child)
  }
}
