/*
 * Turns Spark grouping aggregates (hash, object-hash and sort based) into a Photon grouping
 * aggregate node that carries compiled protobuf expressions for every phase of the aggregation.
 * The companion's public tryCreate, tryProjection and recompileProtos methods all funnel into one
 * private tryCreate. That method rejects malformed aggregate expressions, then builds an
 * expression context for each of six expression groups: input grouping, input aggregates, unpack,
 * spilling aggregate, pack and result. It compiles them in one withPhotonizedExprs call and wraps
 * the results in the node. The node's protoPlan packs those compiled lists into an agg proto
 * tagged GROUPING_AGG, and withRecompiledExprs rebuilds them from the catalyst fields.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.Expr
import com.nortevik.photon.proto.{ExecNode => ExecNodeProto}
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, PartialMerge}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpressionEdge._
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, NamedExpression}
import org.apache.spark.sql.execution.aggregate.{HashAggregateExec, ObjectHashAggregateExec, SortAggregateExec}
import org.apache.spark.sql.execution.{ProjectExec, SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._

case class PhotonGroupingAggExec(
    override val groupingExpressions: Seq[NamedExpression],
    override val aggregateExpressions: Seq[AggregateExpression],
    override val aggregateAttributes: Seq[Attribute],
    override val resultExpressions: Seq[NamedExpression],
    override val isFinalAggregate: Boolean,
    override val requiredChildDistributionExpressions: Option[Seq[Expression]],
    override val isStreaming: Boolean,
    override val numShufflePartitions: Option[Int],
    override val limit: Option[Int],
    @transient protoGroupingExprs: Seq[Expr],
    @transient protoAggregateExprs: Seq[Expr],
    @transient protoUnpackExprs: Seq[Expr],
    @transient protoSpillingAggregateExprs: Seq[Expr],
    @transient protoPackExprs: Seq[Expr],
    @transient protoResultExprs: Seq[Expr],
    override val child: SparkPlan)
    extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode
    with PhotonAgg {

  import PhotonGroupingAggExec._

  /**
   * Reruns the full creation path on this node's own catalyst fields and child; because
   * recompileProtos calls .get, a creation that now yields None throws NoSuchElementException
   * instead of returning the old node.
   */
  override def withRecompiledExprs(): PhotonizedNode = {
    recompileProtos(this)
  }

  /**
   * Lazy, so the metrics are created against sparkContext on first access only; each PhotonMetrics
   * call supplies one map entry, grouped as general, hashtable, spilling and variable-length key
   * or compaction metrics.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    PhotonMetrics.produceTime(sparkContext),
    PhotonMetrics.buildTime(sparkContext),
    PhotonMetrics.numPassthroughRows(sparkContext),

    // Hashtable metrics
    PhotonMetrics.numResizes(sparkContext),
    PhotonMetrics.resizeTime(sparkContext),
    PhotonMetrics.numHashLookups(sparkContext),
    PhotonMetrics.avgHashProbesPerRow(sparkContext),
    PhotonMetrics.avgHashProbeStepsPerBatch(sparkContext),
    PhotonMetrics.numAggregatedBatchesDense(sparkContext),
    PhotonMetrics.numAggregatedBatchesSparse(sparkContext),

    // Spilling metrics
    PhotonMetrics.numBytesSpilled(sparkContext),
    PhotonMetrics.numUncompressedBytesSpilled(sparkContext),
    PhotonMetrics.numRowsSpilled(sparkContext),
    PhotonMetrics.spillEvents(sparkContext),
    PhotonMetrics.maxSpillRecursionDepth(sparkContext),
    PhotonMetrics.numSpillPartitionsCreated(sparkContext),
    PhotonMetrics.peakMemoryUsage(sparkContext),

    PhotonMetrics.varLenMemorySizeBytes(sparkContext),
    PhotonMetrics.columnToRowPivotTimeNs(sparkContext),
    PhotonMetrics.varLenKey1MinSize(sparkContext),
    PhotonMetrics.varLenKey1MaxSize(sparkContext),
    PhotonMetrics.varLenKey2MinSize(sparkContext),
    PhotonMetrics.varLenKey2MaxSize(sparkContext),
    PhotonMetrics.varLenKey3MinSize(sparkContext),
    PhotonMetrics.varLenKey3MaxSize(sparkContext),
    PhotonMetrics.numCompactedBatches(sparkContext),
    PhotonMetrics.numCompactedRows(sparkContext),
    PhotonMetrics.compactionTime(sparkContext)
  )

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNodeProto = {
    // Argument order must match the phase order used at creation: grouping, aggregate, unpack,
    // spilling aggregate, pack, result.
    val aggNode = aggNodeProto(
      ctx,
      protoGroupingExprs,
      protoAggregateExprs,
      protoUnpackExprs,
      protoSpillingAggregateExprs,
      protoPackExprs,
      protoResultExprs
    )
    // The GROUPING_AGG tag together with the agg payload is what the native side receives for this
    // node.
    newExecBuilder(ctx, metricsMgr, ExecNodeProto.Tag.GROUPING_AGG, Nil).setAgg(aggNode).build()
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    // Nulling every proto list makes two canonicalized nodes compare equal when only their
    // compiled protos differ, since case-class equality would otherwise include them.
    defaultCanonicalize()
      .asInstanceOf[PhotonGroupingAggExec]
      .copy(
        protoAggregateExprs = null,
        protoGroupingExprs = null,
        protoPackExprs = null,
        protoResultExprs = null,
        protoSpillingAggregateExprs = null,
        protoUnpackExprs = null
      );
  }

  /**
   * Only these six values appear in the node's string form; proto lists, distribution expressions,
   * streaming flag, partition count and limit are left out.
   */
  override protected def stringArgsImpl: Iterator[Any] =
    Iterator(groupingExpressions, aggregateExpressions, aggregateAttributes,
      resultExpressions, isFinalAggregate, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonGroupingAggExec = {
    // copy keeps every other field, including the compiled proto lists, and replaces only the
    // child.
    copy(child = newChild)
  }

}

object PhotonGroupingAggExec extends PhotonizedAggBuilder {

  /**
   * For a sort aggregate the caller passes the plan beneath the sort, and that plan becomes the
   * child in place of plan.child; all other fields are copied from the sort aggregate.
   */
  def tryCreate(
      plan: SortAggregateExec,
      childBelowSort: SparkPlan)
    : Option[PhotonGroupingAggExec] = {
    tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.limit,
      childBelowSort
    )
  }

  /**
   * Uses the hash aggregate's own child and carries its limit over unchanged.
   */
  def tryCreate(plan: HashAggregateExec): Option[PhotonGroupingAggExec] = {
    tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.limit,
      plan.child
    )
  }

  /**
   * Object-hash aggregates are converted with no limit, whatever else the plan holds.
   */
  def tryCreate(plan: ObjectHashAggregateExec): Option[PhotonGroupingAggExec] = {
    tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      None, // No limit
      plan.child
    )
  }

  /**
   * Same as the single-argument hash overload, except that the caller-supplied child replaces
   * plan.child.
   */
  def tryCreate(
      plan: HashAggregateExec,
      child: SparkPlan): Option[PhotonGroupingAggExec] = {
    tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.limit,
      child
    )
  }

  /**
   * Same as the single-argument object-hash overload, with the caller-supplied child and still no
   * limit.
   */
  def tryCreate(
      plan: ObjectHashAggregateExec,
      child: SparkPlan): Option[PhotonGroupingAggExec] = {
    tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      None, // No limit
      child
    )
  }

  /**
   * Used by withRecompiledExprs; it passes the node itself as the source plan, so the rebuilt node
   * records the old node as its sourceSparkPlan.
   */
  def recompileProtos(plan: PhotonGroupingAggExec): PhotonGroupingAggExec = {
    tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      plan.resultExpressions,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.limit,
      plan.child
    ).get
  }

  def createUnpackExpressions(
      groupingExpressions: Seq[NamedExpression],
      aggregateExpressions: Seq[AggregateExpression],
  ): (ExprContext, Seq[NamedExpression]) = {
    // Unpacked aggregate result attributes always use the partial merge mode.
    val partialMergeAggExprs: Seq[AggregateExpression] =
    // Every aggregate is turned into its PartialMerge form before its result columns are taken.
    aggregateExpressions.map(_.makePartial(PartialMerge))
    val unpackExprCtx =
      // Unpack expressions are bound against the grouping expressions followed by the
      // partial-merge aggregates.
      ExprContext.forAggResultExprs(groupingExpressions, partialMergeAggExprs)
    // flatMap lets one aggregate add several columns, so the unpack output can be wider than the
    // aggregate list.
    val unpackExprs = partialMergeAggExprs.flatMap(_.resultAttributes)
    (unpackExprCtx, unpackExprs)
  }

  def createSpillingAggregateExpressions(
      groupingExpressions: Seq[NamedExpression],
      aggregateExpressions: Seq[AggregateExpression]
  ): (ExprContext, Seq[AggregateExpression]) = {
    // Spilling aggregate always uses the partial merge mode.
    val spillingAggExprs = aggregateExpressions.map(_.makePartial(PartialMerge))
    // Spilling aggregate reads from the unpacked agg buffers.
    val spillBatchAttributes =
      // Grouping columns come first and buffer columns after them. For example, two grouping
      // columns plus one aggregate with two buffer attributes give a four-column spill batch, with
      // the buffers at positions 2 and 3.
      groupingExpressions.map(_.toAttribute) ++
        spillingAggExprs.flatMap(_.aggregateFunction.inputAggBufferAttributes)
    // Spill batch layout: grouping attributes followed by the aggregate buffer attributes.
    val spillingAggExprCtx = ExprContext.fromAttributesForSpilling(spillBatchAttributes)
    (spillingAggExprCtx, spillingAggExprs)
  }

  def createPackExpressions(
      groupingExpressions: Seq[NamedExpression],
      aggregateExpressions: Seq[AggregateExpression],
  ): (ExprContext, Seq[AggregateExpression]) = {
    // Pack aggregate always uses the partial merge mode.
    val packExprCtx =
      // The context is built from the grouping count and the original aggregates, while the pack
      // expressions themselves are their PartialMerge forms.
      ExprContext.forPackExprs(groupingExpressions.size, aggregateExpressions)
    val packExprs = aggregateExpressions.map(_.makePartial(PartialMerge))
    (packExprCtx, packExprs)
  }

  /**
   * Enables aggregate + project for final aggregates.
   *
   * This is done by creating a Photon agg node with [[plan]]'s child and the final result
   * expressions, and a project with [[plan]]'s result expressions which takes the agg as its child.
   */
  def tryProjection(plan: HashAggregateExec): Option[ProjectExec] = {
    // Only final aggregates are split into an aggregate plus a projection; partial stages get None
    // here and must use tryCreate instead.
    if (!plan.isFinalAggregate) {
      return None
    }
    // The Photon agg outputs getResultExprs' expressions instead of plan.resultExpressions; the
    // ProjectExec built below then evaluates the original result expressions over that output.
    val finalResultExprs = getResultExprs(plan)
    val aggNode = tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      finalResultExprs,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.limit,
      plan.child
    )
    // If the aggregate cannot be created, no projection is built either and the Option stays None.
    aggNode.map { agg =>
      ProjectExec(
        plan.resultExpressions,
        agg
      )
    }
  }

  /**
   * Same as the single-argument version, but the aggregate is built over the caller-supplied child
   * instead of plan.child.
   */
  def tryProjection(plan: HashAggregateExec, child: SparkPlan): Option[ProjectExec] = {
    if (!plan.isFinalAggregate) {
      return None
    }
    val finalResultExprs = getResultExprs(plan)
    val aggNode = tryCreate(
      plan,
      plan.groupingExpressions,
      plan.aggregateExpressions,
      plan.aggregateAttributes,
      finalResultExprs,
      plan.isFinalAggregate,
      plan.requiredChildDistributionExpressions,
      plan.isStreaming,
      plan.numShufflePartitions,
      plan.limit,
      child
    )
    aggNode.map { agg =>
      ProjectExec(
        plan.resultExpressions,
        agg
      )
    }
  }

  /**
   * Try to create a PhotonAgg exec node from a list of catalyst expressions.
   */
  private def tryCreate(
      sourcePlan: SparkPlan,
      groupingExpressions: Seq[NamedExpression],
      aggregateExpressions: Seq[AggregateExpression],
      aggregateAttributes: Seq[Attribute],
      resultExpressions: Seq[NamedExpression],
      isFinalAggregate: Boolean,
      requiredChildDistributionExpressions: Option[Seq[Expression]],
      isStreaming: Boolean,
      numShufflePartitions: Option[Int],
      limit: Option[Int],
      child: SparkPlan): Option[PhotonGroupingAggExec] = {
    // Bail out if aggregate functions have unsupported inner expressions.
    val malformedAggregateExpressions =
      // Malformed aggregates are found against the child plan; any hit stops the conversion before
      // any expression context is built.
      PhotonizedAggBuilder.findMalformedAggregateExpressions(aggregateExpressions, child)
    if (malformedAggregateExpressions.nonEmpty) {
      // Each rejected expression is reported on the source plan with an explain context for
      // aggregate-function inputs, so explain output can show why this plan stayed in Spark.
      PhotonExplain.updateUnsupportedExprs(
        sourcePlan,
        malformedAggregateExpressions.map { expr =>
          expr -> PhotonExprExplainCtx.createAggFnInputSubqueryExprExplainCtx()
        }
      )
      // Returning None leaves the original plan in place.
      return None
    }

    // Handle expressions with child being the source
    val exprCtx = ExprContext.fromPlan(child)

    // 1. Unpack Expressions
    val (unpackExprCtx, unpackExprs) =
      // The unpack, spilling and pack phases all use the PartialMerge form, so state in any of
      // them is merged buffers rather than raw input rows.
      createUnpackExpressions(groupingExpressions, aggregateExpressions)

    // 2. Aggregation Expressions
    val (spillingAggCtx, spillingAggExprs) =
      // The spilling context expects the grouping-then-buffer column layout built in
      // createSpillingAggregateExpressions.
      createSpillingAggregateExpressions(groupingExpressions, aggregateExpressions)

    // 3. Pack Expressions
    val (packExprCtx, packExprs) =
        // The pack context depends only on the grouping count and the aggregates, not on the
        // child's output.
        createPackExpressions(groupingExpressions, aggregateExpressions)

    // 4. Result Expressions
    val resultExprCtx = ExprContext.forAggResultExprs(groupingExpressions, aggregateExpressions)

    // Both input groups are bound to the child's output, while the result expressions are bound to
    // grouping plus aggregate results. The six pairs are compiled as one sequence, and the
    // callback receives the compiled lists in that same order.
    withPhotonizedExprs(
      sourcePlan,
      Seq(
        // 0. Input Expressions
        groupingExpressions -> exprCtx,
        aggregateExpressions -> exprCtx,
        // 1. Initial Unpack Expressions
        unpackExprs -> unpackExprCtx,
        // 2. Aggregation Expressions
        spillingAggExprs -> spillingAggCtx,
        // 3. Pack Expressions
        packExprs -> packExprCtx,
        // 4. Result Expressions
        resultExpressions -> resultExprCtx
      ))(
      (createdPhotonizedExprs: Seq[Seq[Expr]]) => {
        // The pattern needs exactly six lists in the order given above; a list count other than
        // six throws a MatchError, and swapping two pairs would silently store protos under the
        // wrong phase.
        val Seq(
        // 0. Photonized Input Expressions
        protoGroupingExprs: Seq[Expr],
        protoAggExprs: Seq[Expr],
        // 1. Photonized Initial Unpack Expressions
        protoUnpackExprs: Seq[Expr],
        // 2. Photonized Aggregation Expressions
        protoSpillingAggExprs: Seq[Expr],
        // 3. Photonized Pack Expressions
        protoPackExprs: Seq[Expr],
        // 4. Photonized Result Expressions
        protoResultExprs: Seq[Expr]
        ) = createdPhotonizedExprs

        // Catalyst fields are copied unchanged so that recompileProtos can later rebuild the same
        // node from them.
        val node = PhotonGroupingAggExec(
          groupingExpressions,
          aggregateExpressions,
          aggregateAttributes,
          resultExpressions,
          isFinalAggregate,
          requiredChildDistributionExpressions,
          isStreaming,
          numShufflePartitions,
          limit,
          protoGroupingExprs,
          protoAggExprs,
          protoUnpackExprs,
          protoSpillingAggExprs,
          protoPackExprs,
          protoResultExprs,
          child
        )
        // sourceSparkPlan is set after construction because it is a mutable field, not a
        // constructor argument, and copy does not carry it.
        node.sourceSparkPlan = Some(sourcePlan)
        node
      })
  }
}
