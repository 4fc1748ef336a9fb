/*
 * Wraps a projection as a Photon physical node that holds both the Spark projection list and its
 * compiled protobuf expressions. The companion builds the expression context from the child,
 * compiles the list through the shared builder, and wraps the result as an Option. The node turns
 * the compiled expressions into a PROJECT exec node. Partitioning and ordering are remapped
 * through the projection only when a config flag is on; otherwise the child's are passed through
 * unchanged.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.Tag
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.sql.catalyst.expressions.{Attribute, NamedExpression, SortOrder}
import org.apache.spark.sql.catalyst.expressions.SortOrderEdge._
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.plans.physical.PartitioningEdge._
import org.apache.spark.sql.execution.{ProjectExec, SparkPlan, UnaryExecNode}

case class PhotonProjectExec(
    projectList: Seq[NamedExpression],
    @transient exprs: Seq[Expr],
    child: SparkPlan)
    extends SparkPlan with PhotonizedNode with UnaryExecNode {

  override def output: Seq[Attribute] = projectList.map(_.toAttribute)

  override def outputPartitioning: Partitioning = {
    if (propagateThroughAlias) {
      child.outputPartitioning.project(projectList)
    } else {
      child.outputPartitioning
    }
  }

  override def outputOrdering: Seq[SortOrder] = {
    if (propagateThroughAlias) {
      SortOrder.projectOrdering(child.outputOrdering, projectList)
    } else {
      child.outputOrdering
    }
  }

  /**
   * Read once when the node is constructed.
   */
  private val propagateThroughAlias = conf.getConf(
    DatabricksSQLConf.Optimizer.PROPAGATE_PHYSICAL_TRAITS_THROUGH_ALIAS_FOR_PROJECT
  )

  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager): ExecNode = {
    newExecBuilder(ctx, metricsMgr, Tag.PROJECT, exprs)
      .build()
  }

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonProjectExec.recompileProtos(this)
  }

  // The compiled expressions are left out of the canonical form.
  override protected def canonicalizeImpl(): SparkPlan = {
    val canonicalized = this.defaultCanonicalize().asInstanceOf[PhotonProjectExec]
    // Nulling exprs lets two nodes with equal projections and children canonicalize equal,
    // whatever their compiled protos.
    canonicalized.copy(
      exprs = null,
      child = canonicalized.child
    )
  }

  /**
   * Leaves exprs out of the plan's string form.
   */
  override protected def stringArgsImpl: Iterator[Any] = Iterator(projectList, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonProjectExec =
    copy(child = newChild)
}

object PhotonProjectExec extends PhotonizedNodeBuilder with Serializable {
  def tryCreate(plan: ProjectExec): Option[PhotonProjectExec] = {
    tryCreate(plan, plan.projectList, plan.child)
  }

  def recompileProtos(plan: PhotonProjectExec): PhotonProjectExec = {
    // The .get throws if recompilation yields None.
    tryCreate(plan, plan.projectList, plan.child).get
  }

  def tryCreate(
      sourcePlan: SparkPlan,
      projectList: Seq[NamedExpression],
      child: SparkPlan): Option[PhotonProjectExec] = {
    // The projection refers to the child's output, so compilation uses the child's context.
    val exprCtx = ExprContext.fromPlan(child)
    withPhotonizedExprs(sourcePlan, Seq(projectList -> exprCtx)) {
      case Seq(protoExprs) =>
        val node = PhotonProjectExec(projectList, protoExprs, child)
        // Records the plan this node replaces.
        node.sourceSparkPlan = Some(sourcePlan)
        node
    }
  }
}
