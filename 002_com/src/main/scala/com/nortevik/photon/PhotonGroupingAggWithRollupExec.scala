/*
 * Plans a rollup aggregation as a chain of hash-aggregation levels, built from the expand
 * projections and output of the rollup, and serializes it to a Photon proto node. tryCreate
 * derives each level's grouping keys, aggregates, unpack, spilling and pack helpers and result
 * columns in order. Each level reads the previous level's result and groups by one fewer key.
 * Every list is then compiled to proto expressions. The case class only carries those compiled
 * lists, which protoPlan packs into one RollupLevel per level, and recompileProtos rebuilds them
 * by rerunning tryCreate on the node's Spark-side fields.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap, CollapseUtil, Expression,
  NamedExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpressionEdge._
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/**
 * The six proto*ByLevel fields are parallel lists indexed by rollup level, so index i of each
 * belongs to the same level. They are produced together by tryCreate and must all have the same
 * length, which protoPlan asserts.
 */
case class PhotonGroupingAggWithRollupExec(
    expandProjections: Seq[Seq[Expression]],
    expandOutput: Seq[Attribute],
    groupingExpressions: Seq[NamedExpression],
    aggregateExpressions: Seq[AggregateExpression],
    override val aggregateAttributes: Seq[Attribute],
    resultExpressions: Seq[NamedExpression],
    requiredChildDistributionExpressions: Option[Seq[Expression]],
    isStreaming: Boolean,
    numShufflePartitions: Option[Int],
    protoGroupingExprsByLevel: Seq[Seq[Expr]],
    protoAggExprsByLevel: Seq[Seq[Expr]],
    protoUnpackExprsByLevel: Seq[Seq[Expr]],
    protoSpillingAggExprsByLevel: Seq[Seq[Expr]],
    protoPackExprsByLevel: Seq[Seq[Expr]],
    protoResultExprsByLevel: Seq[Seq[Expr]],
    override val child: SparkPlan
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode
    with PhotonAgg {

  override val isFinalAggregate: Boolean = false

  /**
   * Delegates to the companion, which recompiles every level from the Spark expressions held here
   * and throws if compilation now fails.
   */
  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonGroupingAggWithRollupExec.recompileProtos(this)
  }

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    // Level count comes from the grouping list, and the asserts below reject any node whose
    // per-level lists disagree in length before a malformed proto is emitted.
    val numLevels = protoGroupingExprsByLevel.size
    assert(protoAggExprsByLevel.size == numLevels)
    assert(protoUnpackExprsByLevel.size == numLevels)
    assert(protoSpillingAggExprsByLevel.size == numLevels)
    assert(protoPackExprsByLevel.size == numLevels)
    assert(protoResultExprsByLevel.size == numLevels)

    val nodeBuilder = ExecNode.GroupingAggWithRollupNode
      .newBuilder()
    // Levels are added in index order, so level 0, which reads the child, comes first and each
    // later level follows the one whose result it consumes.
    for (i <- 0 until numLevels) {
      val aggExprs = PhotonAgg.aggExprsProto(
        ctx,
        protoGroupingExprsByLevel(i),
        protoAggExprsByLevel(i),
        protoUnpackExprsByLevel(i),
        protoSpillingAggExprsByLevel(i),
        protoPackExprsByLevel(i),
        protoResultExprsByLevel(i)
      )
      nodeBuilder.addLevel(
        ExecNode.GroupingAggWithRollupNode.RollupLevel
          .newBuilder()
          .setExprs(aggExprs)
      )
    }
    // The rollup node is wrapped in a generic ExecNode under the GROUPING_AGG_WITH_ROLLUP tag,
    // passing Nil to newExecBuilder.
    newExecBuilder(
      ctx,
      metricsMgr,
      ExecNode.Tag.GROUPING_AGG_WITH_ROLLUP,
      Nil
    ).setGroupingAggWithRollup(nodeBuilder.build())
      .build()
  }
  /**
   * Lazy, so the metrics are built against sparkContext only on first access rather than when the
   * node is constructed or copied.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = {
    Map(
      PhotonMetrics.numPassthroughRows(sparkContext),
      PhotonMetrics.numResizes(sparkContext),
      PhotonMetrics.resizeTime(sparkContext),
      PhotonMetrics.numHashLookups(sparkContext),
      PhotonMetrics.avgHashProbesPerRow(sparkContext),
      PhotonMetrics.avgHashProbeStepsPerBatch(sparkContext),
      PhotonMetrics.numAggregatedBatchesDense(sparkContext),
      PhotonMetrics.numAggregatedBatchesSparse(sparkContext),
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
  }

  /**
   * Only the Spark-side fields are shown in the string form. The compiled protos, distribution,
   * streaming and shuffle-partition settings are left out.
   */
  override protected def stringArgsImpl: Iterator[Any] = {
    Iterator(expandProjections, expandOutput, groupingExpressions, aggregateExpressions, aggregateAttributes, resultExpressions, child)
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    // The compiled proto expressions are left out of the canonical form.
    val qual = defaultCanonicalize().asInstanceOf[PhotonGroupingAggWithRollupExec]
    // Nulling the proto lists makes two nodes with the same Spark-side fields canonicalize equal
    // even if their compiled protos differ.
    qual.copy(
      protoGroupingExprsByLevel = null,
      protoAggExprsByLevel = null,
      protoUnpackExprsByLevel = null,
      protoSpillingAggExprsByLevel = null,
      protoPackExprsByLevel = null,
      protoResultExprsByLevel = null
    )
  }

  /**
   * Only the child is replaced. The compiled protos are carried over unchanged.
   */
  protected override def withNewChildInternal(newChild: SparkPlan) = copy(child = newChild)
}

/**
 * A factory that creates a PhotonGroupingAggWithRollup exec node.
 */
object PhotonGroupingAggWithRollupExec
    extends PhotonizedAggBuilder
    with Serializable {

  /**
   * Passes the plan itself as the source plan and its existing sourceSparkPlan as the expand node,
   * so a recompiled node keeps the original source. .get throws NoSuchElementException if
   * tryCreate returns None.
   */
  def recompileProtos(
      plan: PhotonGroupingAggWithRollupExec
  ): PhotonGroupingAggWithRollupExec = {
    PhotonGroupingAggWithRollupExec
      .tryCreate(
        plan,
        plan.expandProjections,
        plan.expandOutput,
        plan.groupingExpressions,
        plan.aggregateExpressions,
        plan.aggregateAttributes,
        plan.resultExpressions,
        plan.requiredChildDistributionExpressions,
        plan.isStreaming,
        plan.numShufflePartitions,
        plan.child,
        plan.sourceSparkPlan
      )
      .get
  }

  /**
   * Creates a PhotonGroupingAggWithRollupExec exec node.
   */
  def tryCreate(
      sourcePlan: SparkPlan,
      expandProjections: Seq[Seq[Expression]],
      expandOutput: Seq[Attribute],
      groupingExpressions: Seq[NamedExpression],
      aggregateExpressions: Seq[AggregateExpression],
      aggregateAttributes: Seq[Attribute],
      resultExpressions: Seq[NamedExpression],
      requiredChildDistributionExpressions: Option[Seq[Expression]],
      isStreaming: Boolean,
      numShufflePartitions: Option[Int],
      child: SparkPlan,
      sourceExpandNode: Option[SparkPlan]
  ): Option[PhotonGroupingAggWithRollupExec] = {
    // Any malformed aggregate rejects the whole node. Each one is recorded for explain output with
    // the same explain context, and no levels are built.
    val malformedAggregateExpressions =
      PhotonizedAggBuilder.findMalformedAggregateExpressions(aggregateExpressions, child)
    if (malformedAggregateExpressions.nonEmpty) {
      PhotonExplain.updateUnsupportedExprs(
        sourcePlan,
        malformedAggregateExpressions.map(
          (_, PhotonExprExplainCtx.createAggFnInputSubqueryExprExplainCtx())
        )
      )
      return None
    }

    // One level per expand projection. Every array starts as null and is filled by the loop below,
    // which writes level l and, for aggregates, level l + 1.
    val numLevels = expandProjections.size
    val inputCtxsByLevel = Array.fill[ExprContext](numLevels)(null)
    val groupingExprsByLevel = Array.fill[Seq[NamedExpression]](numLevels)(null)
    val aggExprsByLevel = Array.fill[Seq[AggregateExpression]](numLevels)(null)
    val unpackCtxsByLevel = Array.fill[ExprContext](numLevels)(null)
    val unpackExprsByLevel = Array.fill[Seq[Expression]](numLevels)(null)
    val spillingAggCtxsByLevel = Array.fill[ExprContext](numLevels)(null)
    val spillingAggExprsByLevel = Array.fill[Seq[Expression]](numLevels)(null)
    val packCtxsByLevel = Array.fill[ExprContext](numLevels)(null)
    val packExprsByLevel = Array.fill[Seq[Expression]](numLevels)(null)
    val resultCtxsByLevel = Array.fill[ExprContext](numLevels)(null)
    val resultExprsByLevel = Array.fill[Seq[NamedExpression]](numLevels)(null)

    // Iterations must run in ascending order, since level l reads level l - 1's grouping and
    // result lists and its aggregates were set by the previous iteration's split.
    for (l <- 0 until numLevels) {
      // Create an aggregate expression for a specific rollup level by replacing the keys that
      // are not part of the grouping set by null.
      val currentLevelReplacementMap = AttributeMap[Expression](
        expandOutput.zip(expandProjections(l))
      )

      if (l == 0) {
        inputCtxsByLevel(0) = ExprContext.fromPlan(child)
        // At level 0, all original grouping expressions are present, exclude the gid
        val groupingExpressionsForLevel = groupingExpressions.dropRight(1)
        groupingExprsByLevel(0) =
          CollapseUtil.substituteReferences(groupingExpressionsForLevel, currentLevelReplacementMap)
        aggExprsByLevel(0) =
          aggregateExpressions
            .map(CollapseUtil.substituteReferences(_, currentLevelReplacementMap)
              .asInstanceOf[AggregateExpression])
      } else {
        // At each subsequent level, a new grouping key is nulled out and the input comes from the
        // result of the last level
        inputCtxsByLevel(l) =
          // Later levels read the columns produced by the previous level, not the child.
          ExprContext.fromAttributes(resultExprsByLevel(l - 1).map(_.toAttribute))
        groupingExprsByLevel(l) =
          // Removes the last remaining key. For grouping [a, b, gid] over three levels, level 0
          // groups by [a, b], level 1 by [a] and level 2 by nothing.
          groupingExprsByLevel(l - 1)
            .dropRight(1)
            .map(_.toAttribute)
      }
      // The last level is not split, so it keeps the upper halves it received. With a single
      // level, level 0 keeps the full, unsplit aggregates.
      if (l < numLevels - 1) {
        // For all but the last level, we need to construct another level to combine aggregate
        // buffer values (e.g. to combine two partial counts we add them).
        val (lowerAggExprs, upperAggExprs) = aggExprsByLevel(l)
          .map(ae => ae.split())
          .unzip
        // Each split yields a pair. This level keeps the lower parts, and the upper parts become
        // the aggregates of level l + 1, which its own iteration may split again.
        aggExprsByLevel(l) = lowerAggExprs
        aggExprsByLevel(l + 1) = upperAggExprs
      }
      // Unpack, spilling and pack helpers are derived from this level's final keys and aggregates,
      // so they must run after the split above.
      val (unpackExprCtx, unpackExprs) =
        PhotonGroupingAggExec.createUnpackExpressions(
          groupingExprsByLevel(l),
          aggExprsByLevel(l)
        )
      unpackCtxsByLevel(l) = unpackExprCtx
      unpackExprsByLevel(l) = unpackExprs
      val (spillingAggCtx, spillingAggExprs) =
        PhotonGroupingAggExec.createSpillingAggregateExpressions(
          groupingExprsByLevel(l),
          aggExprsByLevel(l)
        )
      spillingAggCtxsByLevel(l) = spillingAggCtx
      spillingAggExprsByLevel(l) = spillingAggExprs
      val (packExprCtx, packExprs) = PhotonGroupingAggExec.createPackExpressions(
        groupingExprsByLevel(l),
        aggExprsByLevel(l)
      )
      packCtxsByLevel(l) = packExprCtx
      packExprsByLevel(l) = packExprs
      // The result context is built from this level's keys and aggregates, which is what
      // resultExprsByLevel(l) is compiled against.
      resultCtxsByLevel(l) = ExprContext.forAggResultExprs(groupingExprsByLevel(l), aggExprsByLevel(l))

      // Takes the last l + 1 grouping expressions, the keys this level has dropped plus gid, and
      // rewrites them with level l's projection values. For [a, b, gid] at level 1 this is [b,
      // gid] under projection 1.
      val nullGroupingExprsAndGroupingId = CollapseUtil
        .substituteReferences(
          groupingExpressions.takeRight(l + 1),
          currentLevelReplacementMap
        )
      // Remaining keys plus substituted dropped keys always add up to the full grouping width. For
      // [a, b, gid] at level 1 this is [a] ++ [b, gid], so every level's result has the same
      // leading columns.
      val groupingResultExprs =
        groupingExprsByLevel(l).map(_.toAttribute) ++ nullGroupingExprsAndGroupingId
      val aggResultExprs = aggExprsByLevel(l).flatMap(_.resultAttributes)
      // The agg columns come from the resultAttributes of this level's aggregates. This list
      // becomes the next level's input context.
      resultExprsByLevel(l) = groupingResultExprs ++ aggResultExprs
    }

    // Every list is compiled level by level in a fixed order. Any failed compilation makes the
    // whole result None, so a node is only built when all six lists compile for every level.
    for {
      protoGroupingExprsByLevel <-
        withPhotonizedExprs(sourcePlan, groupingExprsByLevel.zip(inputCtxsByLevel))(identity)
      protoAggExprsByLevel <-
        withPhotonizedExprs(sourcePlan, aggExprsByLevel.zip(inputCtxsByLevel))(identity)
      protoUnpackExprsByLevel <-
        withPhotonizedExprs(sourcePlan, unpackExprsByLevel.zip(unpackCtxsByLevel))(identity)
      protoSpillingAggExprsByLevel <-
        withPhotonizedExprs(sourcePlan, spillingAggExprsByLevel.zip(spillingAggCtxsByLevel))(identity)
      protoPackExprsByLevel <-
        withPhotonizedExprs(sourcePlan, packExprsByLevel.zip(packCtxsByLevel))(identity)
      protoResultExprsByLevel <-
        withPhotonizedExprs(sourcePlan, resultExprsByLevel.zip(resultCtxsByLevel))(identity)
    } yield {
      val node = PhotonGroupingAggWithRollupExec(
        expandProjections = expandProjections,
        expandOutput = expandOutput,
        groupingExpressions = groupingExpressions,
        aggregateExpressions = aggregateExpressions,
        aggregateAttributes = aggregateAttributes,
        resultExpressions = resultExpressions,
        requiredChildDistributionExpressions = requiredChildDistributionExpressions,
        isStreaming = isStreaming,
        numShufflePartitions = numShufflePartitions,
        protoGroupingExprsByLevel = protoGroupingExprsByLevel,
        protoAggExprsByLevel = protoAggExprsByLevel,
        protoUnpackExprsByLevel = protoUnpackExprsByLevel,
        protoSpillingAggExprsByLevel = protoSpillingAggExprsByLevel,
        protoPackExprsByLevel = protoPackExprsByLevel,
        protoResultExprsByLevel = protoResultExprsByLevel,
        child = child
      )
      // An explicitly given expand node is preferred as the recorded source plan, and the
      // aggregate plan is used otherwise.
      node.sourceSparkPlan = Some(sourceExpandNode.getOrElse(sourcePlan))
      node
    }
  }
}
