/*
 * Turns Spark's hash, object-hash and sort aggregate operators into a Photon aggregate node with
 * no grouping keys, which holds its aggregate and result expressions already compiled to protobuf
 * and serializes them into an AGG ExecNode. The companion's public tryCreate overloads read each
 * field from the source plan and pass it to the private tryCreate. That method rejects malformed
 * aggregate expressions, then compiles both expression lists through withPhotonizedExprs.
 * tryProjection and recompileProtos run the same path, the first splitting a final aggregate into
 * the Photon node plus a ProjectExec.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonExplain.updateUnsupportedExprs
import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.aggregate._
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._

/**
 * Top level Photonized agg exec. Whether this node performs the final or the partial part of the
 * aggregation is reflected in [[isFinalAggregate]].
 *
 * @param isStreaming whether this agg is streaming (in a streaming execution).
 */
case class PhotonAggExec(
    override val aggregateExpressions: Seq[AggregateExpression],
    override val aggregateAttributes: Seq[Attribute],
    override val resultExpressions: Seq[NamedExpression],
    override val isFinalAggregate: Boolean,
    override val requiredChildDistributionExpressions: Option[Seq[Expression]],
    override val isStreaming: Boolean,
    override val numShufflePartitions: Option[Int],
    @transient protoAggregateExprs: Seq[Expr],
    @transient protoResultExprs: Seq[Expr],
    override val child: SparkPlan)
  extends SparkPlan with PhotonizedNode with UnaryExecNode with PhotonAgg {

  /**
   * Fixed to empty, so this node always aggregates its whole input into one group.
   */
  override val groupingExpressions: Seq[NamedExpression] = Nil

  /**
   * The copy keeps the protos compiled against the old child; withRecompiledExprs is the way to
   * rebuild them for the new one.
   */
  override protected def withNewChildInternal(newChild: SparkPlan): PhotonAggExec =
    copy(child = newChild)

  /**
   * Lazy, so the pool-size metric is created once per instance, on first use, from sparkContext.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = {
    Map(
      PhotonMetrics.permanentAggVarlenPoolSizeBytes(sparkContext))
  }

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonAggExec.recompileProtos(this)
  }

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    val aggNode = aggNodeProto(ctx, Nil, protoAggregateExprs, Nil, Nil, Nil, protoResultExprs)
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.AGG, Nil).setAgg(aggNode).build()
  }

  /**
   * defaultCanonicalize returns a copy of this case class, which is why the cast holds.
   */
  override protected def canonicalizeImpl(): SparkPlan = {
    // The protos have to be null-ed out to canonicalize.
    defaultCanonicalize().asInstanceOf[PhotonAggExec].copy(
      protoAggregateExprs = null,
      protoResultExprs = null)
  }

  /**
   * Only these five fields appear in the plan string, so the protos, distribution expressions,
   * streaming flag and partition count never show there.
   */
  override protected def stringArgsImpl = Iterator(
    aggregateExpressions,
    aggregateAttributes,
    resultExpressions,
    isFinalAggregate,
    child
  )
}

object PhotonAggExec extends PhotonizedAggBuilder {

  /**
   * The node takes childBelowSort as its child instead of plan.child, so the sort above that input
   * is not kept.
   */
  def tryCreate(plan: SortAggregateExec, childBelowSort: SparkPlan): Option[PhotonAggExec] = {
    tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      childBelowSort)
  }

  /**
   * Uses the plan's own child.
   */
  def tryCreate(plan: HashAggregateExec): Option[PhotonAggExec] = {
    tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.child)
  }

  def tryCreate(plan: ObjectHashAggregateExec): Option[PhotonAggExec] = {
    tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.child)
  }

  /**
   * The caller supplies the child, so the Photon node can sit on an already converted input.
   */
  def tryCreate(plan: HashAggregateExec, child: SparkPlan): Option[PhotonAggExec] = {
    tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      child)
  }

  def tryCreate(plan: ObjectHashAggregateExec, child: SparkPlan): Option[PhotonAggExec] = {
    tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      child)
  }

  /**
   * Recompile the protos for the agg exec.
   * It assumes the plan is created as a valid Photon plan, so the tryCreate will always return
   * the Photon plan.
   */
  def recompileProtos(plan: PhotonAggExec): PhotonAggExec = {
    // Calls get, which throws NoSuchElementException if compilation fails for this plan.
    tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.child).get
  }

  /**
   * Only final aggregates are split into an aggregate plus a projection; partial ones give None.
   */
  def tryProjection(plan: HashAggregateExec): Option[ProjectExec] = {
    if (!plan.isFinalAggregate) {
      return None
    }

    // The Photon node outputs getResultExprs(plan), and the ProjectExec then evaluates the plan's
    // original resultExpressions over that output.
    val finalResultExprs = getResultExprs(plan)
    val aggNode = tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      finalResultExprs,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.child
    )
    aggNode.map(new ProjectExec(plan.resultExpressions, _))
  }

  /**
   * Same as the overload above, but builds the node on the given child.
   */
  def tryProjection(plan: HashAggregateExec, child: SparkPlan): Option[ProjectExec] = {
    if (!plan.isFinalAggregate) {
      return None
    }

    val finalResultExprs = getResultExprs(plan)
    val aggNode = tryCreate(
      plan,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      finalResultExprs,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      child
    )
    aggNode.map(new ProjectExec(plan.resultExpressions, _))
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      aggregateExpressions: Seq[AggregateExpression],
      aggregateAttributes: Seq[Attribute],
      resultExpressions: Seq[NamedExpression],
      isFinalAggregate: Boolean,
      requiredChildDistributionExpressions: Option[Seq[Expression]],
      isStreaming: Boolean,
      numShufflePartitions: Option[Int],
      child: SparkPlan): Option[PhotonAggExec] = {

    // Malformed aggregate expressions (e.g. with subqueries in the aggregate function inputs)
    // are reported as unsupported.
    val malformedAggregateExpressions =
      // A non-empty result means at least one aggregate function input cannot be compiled, such as
      // one containing a subquery.
      PhotonizedAggBuilder.findMalformedAggregateExpressions(aggregateExpressions, child)
    if (malformedAggregateExpressions.nonEmpty) {
      // Each malformed expression is recorded against the source plan with a subquery explain
      // context before the conversion is abandoned.
      updateUnsupportedExprs(
        sourcePlan,
        malformedAggregateExpressions.map { subExpr =>
          subExpr -> PhotonExprExplainCtx.createAggFnInputSubqueryExprExplainCtx()
        }
      )
      return None
    }

    // Aggregate expressions read the child's output, while result expressions read the aggregate
    // results, so their context is built from aggregateExpressions with an empty grouping list.
    val exprCtx = ExprContext.fromPlan(child)
    val resultExprCtx = ExprContext.forAggResultExprs(Nil, aggregateExpressions)
    // The block expects exactly two compiled lists, in the same order as the two pairs passed in.
    withPhotonizedExprs(
      sourcePlan,
      Seq((aggregateExpressions, exprCtx), (resultExpressions, resultExprCtx))
    ) { case Seq(protoAggExprs, protoResultExprs) =>
      val node = PhotonAggExec(
        aggregateExpressions,
        aggregateAttributes,
        resultExpressions,
        isFinalAggregate,
        requiredChildDistributionExpressions,
        isStreaming,
        numShufflePartitions,
        protoAggExprs,
        protoResultExprs,
        child)
      // Records the plan this node replaces; in recompileProtos that is the old PhotonAggExec
      // itself.
      node.sourceSparkPlan = Some(sourcePlan)
      node
    }
  }
}
