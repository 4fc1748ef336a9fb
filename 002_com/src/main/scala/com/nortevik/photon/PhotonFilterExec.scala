/*
 * Replaces a Spark filter with a Photon node. The companion splits the filter condition into
 * conjunctive predicates, compiles them against the child's context, and wraps the resulting
 * protos together with the original condition and child. The node forwards the child's
 * partitioning and ordering and serialises the compiled predicates as a FILTER exec node. It drops
 * those predicates from its canonical form, so plan comparison rests on the condition and child.
 * Bloom filter ids found in the predicates drive block cleanup registration at creation and decide
 * how many bloom metric groups the node exposes.
 */
package com.nortevik.photon

import scala.collection.JavaConverters._

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.PhotonMetrics._
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.ContextCleanerEdge._
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, SortOrder}
import org.apache.spark.sql.execution.{FilterExec, SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.SparkPlanEdge._

// PhotonFilterExec is the Photon counterpart of Spark's FilterExec.
// The filter condition is split into its conjunctive predicates, which are compiled into
// Photon expressions.
case class PhotonFilterExec(
    condition: Expression,
    override val output: Seq[Attribute],
    @transient exprs: Seq[Expr],
    child: SparkPlan
) extends SparkPlan with PhotonizedNode with UnaryExecNode {

  override def outputPartitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def withRecompiledExprs(): PhotonizedNode = {
    // Rebuilds from the stored condition and child, so the compiled predicates are regenerated
    // rather than reused.
    PhotonFilterExec.recompileProtos(this)
  }

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.FILTER, exprs).build()
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    // Drop `exprs` from the canonical form.
    defaultCanonicalize().asInstanceOf[PhotonFilterExec].copy(exprs = null)
  }

  override protected def stringArgsImpl: Iterator[Any] = Iterator(condition, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonFilterExec =
    copy(child = newChild)

  /**
   * Depth-first search: a node carrying an id yields only that id, and its children are not
   * searched. Any other node contributes the ids of its subtrees in child order.
   */
  private def getBloomFilterIds(expr: Expr):
  Seq[Int] = {
    if (expr.hasBloomFilterId) {
      Seq(expr.getBloomFilterId)
    } else {
      Nil ++ (expr.getChildrenList.asScala.flatMap {
        childExpr => getBloomFilterIds(childExpr)
      })
    }
  }

  def getBloomFilterIds: Seq[Int] = {
    exprs.flatMap(getBloomFilterIds)
  }

  override lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] = {
    // Counts only top-level predicates with the bloom-might-contain tag, not nested ones. For
    // example, two such predicates give the bloom1 and bloom2 metrics, and four still give only
    // the three groups.
    val numBloomFilters = exprs.count(_.getTag == Expr.Tag.BLOOM_FILTER_MIGHT_CONTAIN)
    val bloom1Metrics = Map(bloom1NumInputRows(sparkContext), bloom1NumSkippedRows(sparkContext),
      bloom1NumFilteredRows(sparkContext), bloom1SaturationPercent(sparkContext),
      bloom1ProbeTime(sparkContext), bloom1Size(sparkContext))
    val bloom2Metrics = Map(bloom2NumInputRows(sparkContext), bloom2NumSkippedRows(sparkContext),
      bloom2NumFilteredRows(sparkContext), bloom2SaturationPercent(sparkContext),
      bloom2ProbeTime(sparkContext), bloom2Size(sparkContext))
    val bloom3Metrics = Map(bloom3NumInputRows(sparkContext), bloom3NumSkippedRows(sparkContext),
      bloom3NumFilteredRows(sparkContext), bloom3SaturationPercent(sparkContext),
      bloom3ProbeTime(sparkContext), bloom3Size(sparkContext))
    numBloomFilters match {
      case 0 => Map()
      case 1 => bloom1Metrics
      case 2 => bloom1Metrics ++ bloom2Metrics
      case _ => bloom1Metrics ++ bloom2Metrics ++ bloom3Metrics
    }
  }
}

object PhotonFilterExec extends PhotonizedNodeBuilder {

  def tryCreate(plan: FilterExec): Option[PhotonFilterExec] = {
    tryCreate(plan, plan.condition, plan.child)
  }

  def recompileProtos(plan: PhotonFilterExec): PhotonFilterExec = {
    // Option.get throws if the predicates can no longer be compiled.
    tryCreate(plan, plan.condition, plan.child).get
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      condition: Expression,
      child: SparkPlan): Option[PhotonFilterExec] = {
    val exprs =
      PhotonExprCompiler.splitConjunctivePredicates(condition)
    val exprCtx = ExprContext.fromPlan(child)
    withPhotonizedExprs(sourcePlan, Seq(exprs -> exprCtx)) {
      // One expressions-and-context pair was passed in, so exactly one compiled sequence comes
      // back.
      case Seq(protoExprs) =>
        val newNode = PhotonFilterExec(condition, sourcePlan.output, protoExprs, child)
        newNode.sourceSparkPlan = Some(sourcePlan)
        // Register the bloom filter blocks for cleanup once the node has been created.
        newNode.getBloomFilterIds.foreach { bloomFilterId =>
          // Each block is registered against the new node, with -1 as the first argument for every
          // id. Nothing is registered when the context has no cleaner.
          child.sparkContext.cleaner.foreach(_.registerBlockForCleanUp(
            newNode,
            BroadcastRelationManager.getBlockId(-1L, bloomFilterId, true)
          ))
        }
        newNode
    }
  }
}
