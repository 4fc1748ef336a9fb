/*
 * Replaces a Spark Expand operator with a node whose projections are compiled into protobuf
 * expressions and serialized into an ExecNode. The companion flattens all projection lists,
 * compiles them against the child's expression context through withPhotonizedExprs, and records
 * the source plan; recompilation reruns that same path. The compiled exprs are transient and
 * cleared when canonicalizing, so canonical plans hold only projections, output and child.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.ExpandNode
import com.nortevik.photon.proto.ExecNode.Tag.EXPAND
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{ExpandExec, SparkPlan, UnaryExecNode}

case class PhotonExpandExec(
    projections: Seq[Seq[Expression]],
    @transient exprs: Seq[Expr],
    output: Seq[Attribute],
    child: SparkPlan)
    extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  override def outputPartitioning: Partitioning = child.outputPartitioning
  override def outputOrdering: Seq[SortOrder] = Nil

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonExpandExec.recompileProtos(this)
  }

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    // exprs holds the flattened projections, one equally sized group per grouping set
    assert(exprs.length % projections.length == 0)

    // With 3 grouping sets and 12 compiled exprs, each set gets 12 / 3 = 4 expressions.
    val builder = ExpandNode
      .newBuilder()
      .setNumGroupingSets(projections.length)
      .setNumExprsPerGroupingSet(exprs.length / projections.length)
    newExecBuilder(ctx, metricsMgr, EXPAND, exprs).setExpand(builder).build()
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    val plan = defaultCanonicalize().asInstanceOf[PhotonExpandExec]
    // Clears the compiled protos so canonical copies carry only the Spark-side fields.
    plan.copy(exprs = null)
  }

  /**
   * The string form lists only projections and child, leaving out the compiled exprs and output.
   */
  override protected def stringArgsImpl: Iterator[Any] = Iterator(projections, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonExpandExec =
    copy(child = newChild)
}

object PhotonExpandExec extends PhotonizedNodeBuilder {

  def tryCreate(plan: ExpandExec): Option[PhotonExpandExec] = {
    tryCreate(plan, plan.projections, plan.output, plan.child)
  }

  def recompileProtos(plan: PhotonExpandExec): PhotonExpandExec = {
    // Calling get throws if compilation yields None.
    tryCreate(plan, plan.projections, plan.output, plan.child).get
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      projections: Seq[Seq[Expression]],
      output: Seq[Attribute],
      child: SparkPlan
  ): Option[PhotonExpandExec] = {
    val exprCtx = PhotonExprCompiler.ExprContext.fromPlan(child)
    // Flattening row by row gives the set-major layout that protoPlan splits evenly.
    withPhotonizedExprs(sourcePlan, Seq(projections.flatten -> exprCtx)) {
      case Seq(protoExprs) =>
        val node = PhotonExpandExec(projections, protoExprs, output, child)
        // For recompileProtos this is the previous node itself.
        node.sourceSparkPlan = Some(sourcePlan)
        node
    }
  }
}
