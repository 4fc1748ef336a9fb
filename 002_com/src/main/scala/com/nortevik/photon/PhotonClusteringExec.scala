/*
 * Wraps a child Spark plan in a Photon clustering node that reports the child's output as its own.
 * The companion's tryCreate compiles the clustering columns against the child and returns an
 * Option from withPhotonizedExprs. protoPlan serializes the compiled expressions into a
 * ClusteringNode under the CLUSTERING tag. Because clusteringExprs is @transient, Java
 * serialization skips it, and recompileProtos rebuilds it from clusteringColumns and child.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode.Tag
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/**
 * An executor for clustering.
 */
case class PhotonClusteringExec(
    clusteringColumns: Seq[Attribute],
    @transient clusteringExprs: Seq[Expr],
    child: SparkPlan)
  extends SparkPlan with PhotonizedNode with UnaryExecNode {

  /**
   * Built lazily, on first access; covers build, hash-table, memory and spill statistics.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    PhotonMetrics.buildTime(sparkContext),
    PhotonMetrics.produceTime(sparkContext),
    PhotonMetrics.hashedRelationSize(sparkContext),
    PhotonMetrics.peakMemoryUsage(sparkContext),
    PhotonMetrics.numResizes(sparkContext),
    PhotonMetrics.resizeTime(sparkContext),
    PhotonMetrics.numHashLookups(sparkContext),
    PhotonMetrics.avgHashProbesPerRow(sparkContext),
    PhotonMetrics.avgHashProbeStepsPerBatch(sparkContext),
    PhotonMetrics.spillEvents(sparkContext),
    PhotonMetrics.numRowsSpilled(sparkContext),
    PhotonMetrics.numBytesSpilled(sparkContext),
    PhotonMetrics.numUncompressedBytesSpilled(sparkContext),
    PhotonMetrics.maxSpillRecursionDepth(sparkContext),
    PhotonMetrics.numSpillPartitionsCreated(sparkContext)
  )

  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager): proto.ExecNode = {
    val nodeBuilder = proto.ExecNode.ClusteringNode.newBuilder
    // Adds expressions in clusteringExprs order; an empty list yields a ClusteringNode with none.
    clusteringExprs.foreach(nodeBuilder.addClusteringExprs)
    newExecBuilder(ctx, metricsMgr, Tag.CLUSTERING, Nil)
      .setClustering(nodeBuilder.build())
      .build()
  }

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonClusteringExec.recompileProtos(this)
  }

  override def output: Seq[Attribute] = child.output

  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize()
  /**
   * Only the clustering columns show in the plan string, not the compiled expressions.
   */
  override protected def stringArgsImpl: Iterator[Any] = Iterator(clusteringColumns)
  override protected def withNewChildInternal(newChild: SparkPlan): PhotonClusteringExec =
    // copy keeps clusteringColumns and clusteringExprs, replacing just the child.
    copy(child = newChild)
}

object PhotonClusteringExec extends PhotonizedNodeBuilder {

  def recompileProtos(plan: PhotonClusteringExec): PhotonClusteringExec = {
    // .get throws NoSuchElementException when tryCreate returns None.
    tryCreate(plan, plan.clusteringColumns, plan.child).get
  }

  def tryCreate(
      sourcePlan: SparkPlan,
      clusteringColumns: Seq[Attribute],
      child: SparkPlan): Option[PhotonClusteringExec] = {
    // Compiles against the child, whose rows the clustering reads.
    val exprCtx = PhotonExprCompiler.ExprContext.fromPlan(child)
    withPhotonizedExprs(
      sourcePlan,
      Seq((clusteringColumns, exprCtx))) {
        // One input pair gives a one-element sequence, matched here.
        case Seq(clusteringExprs) =>
          new PhotonClusteringExec(clusteringColumns, clusteringExprs, child)
      }
  }
}
