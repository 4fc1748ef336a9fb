/*
 * Turns Spark hash-join plans into Photon join operators and serializes them as protobuf plan
 * nodes. The companion's tryCreate compiles the left keys, right keys and optional condition into
 * proto expressions. It hands both the Catalyst and proto forms to a factory supplied by the
 * caller. The trait is mixed into a join node. It derives the output schema from the join type,
 * picks the build and streamed children, and registers hash-join metrics. In protoPlan it
 * assembles a HashJoinNode and lets implementations add probe settings through configureProbe
 * before the node is built.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.optimizer._
import org.apache.spark.sql.catalyst.plans._
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.joins.BaseJoinExec
import org.apache.spark.sql.execution.metric.SQLMetric

object PhotonHashJoin extends PhotonizedNodeBuilder {

  /**
   * Argument order is the Catalyst left keys, right keys, join type, build side and condition,
   * then the proto left keys, right keys and condition, then the left and right children.
   */
  type Factory[T <: PhotonHashJoin] = (
      Seq[Expression],
      Seq[Expression],
      JoinType,
      BuildSide,
      Option[Expression],
      Seq[Expr],
      Seq[Expr],
      Option[Expr],
      SparkPlan,
      SparkPlan) => T

  def tryCreate[T <: PhotonHashJoin](
      sourcePlan: SparkPlan,
      leftKeys: Seq[Expression],
      rightKeys: Seq[Expression],
      joinType: JoinType,
      buildSide: BuildSide,
      condition: Option[Expression],
      left: SparkPlan,
      right: SparkPlan,
      create: Factory[T]): Option[T] = {
    val leftExprCtx = ExprContext.fromPlan(left)
    val rightExprCtx = ExprContext.fromPlan(right)
    // The condition may reference columns from either child, so its context covers both outputs
    // concatenated, left first.
    val condExprCtx = ExprContext.fromAttributes(left.output ++ right.output)
    // The three groups are passed in a fixed order, and the pattern below relies on getting their
    // compiled forms back in that same order.
    withPhotonizedExprs(
      sourcePlan,
      Seq((leftKeys, leftExprCtx), (rightKeys, rightExprCtx), (condition.toSeq, condExprCtx))) {
      case Seq(protoLeftKeys, protoRightKeys, protoCondition) =>
        create(
          leftKeys,
          rightKeys,
          joinType,
          buildSide,
          condition,
          protoLeftKeys,
          protoRightKeys,
          protoCondition.headOption,
          left,
          right)
    }
  }

  /**
   * Maps Spark join types to proto join types. For example, LeftAnti with isNullAwareAntiJoin true
   * becomes LEFT_NULL_AWARE_ANTI. Any type not listed raises an AssertionError.
   */
  def joinTypeToProto(joinType: JoinType, isNullAwareAntiJoin: Boolean): ExecNode.JoinType =
    joinType match {
      case _: InnerLike => ExecNode.JoinType.INNER
      case LeftOuter => ExecNode.JoinType.LEFT_OUTER
      case RightOuter => ExecNode.JoinType.RIGHT_OUTER
      case FullOuter => ExecNode.JoinType.FULL_OUTER
      case LeftSemi => ExecNode.JoinType.LEFT_SEMI
      case LeftAnti =>
        if (isNullAwareAntiJoin) {
          ExecNode.JoinType.LEFT_NULL_AWARE_ANTI
        } else {
          ExecNode.JoinType.LEFT_ANTI
        }
      case _: ExistenceJoin => ExecNode.JoinType.EXISTENCE
      case _ =>
        throw new AssertionError(
          s"unsupported join type $joinType should have been eliminated by PhotonStageCompiler")
    }
}

/**
 * Mix-in for photonized hash join operators.
 */
trait PhotonHashJoin { this: PhotonizedNode with BaseJoinExec =>

  def buildSide: BuildSide
  @transient val protoLeftKeys: Seq[Expr]
  @transient val protoRightKeys: Seq[Expr]
  @transient val protoCondition: Option[Expr]

  /**
   * Outer joins make the side that may lack a match nullable. For example, LeftOuter keeps the
   * left attributes as they are and marks every right attribute nullable.
   */
  override def output: Seq[Attribute] = joinType match {
    case _: InnerLike =>
      left.output ++ right.output
    case LeftOuter =>
      left.output ++ right.output.map(_.withNullability(true))
    case RightOuter =>
      left.output.map(_.withNullability(true)) ++ right.output
    case FullOuter =>
      left.output.map(_.withNullability(true)) ++ right.output.map(_.withNullability(true))
    // This case must precede LeftExistence, since Spark's LeftExistence extractor also matches
    // ExistenceJoin and would drop the appended exists attribute.
    case j: ExistenceJoin =>
      left.output :+ j.exists
    case LeftExistence(_) =>
      left.output
    case x =>
      throw new IllegalArgumentException(s"PhotonHashJoin should not take $x as the JoinType")
  }

  /**
   * Evaluated once, on first access. BuildLeft hashes the left child and streams the right one;
   * BuildRight does the reverse.
   */
  lazy val (buildPlan: SparkPlan, streamedPlan: SparkPlan) = buildSide match {
    case BuildLeft => (left, right)
    case BuildRight => (right, left)
  }

  override lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] = Map(
    PhotonMetrics.buildTime(sparkContext),
    PhotonMetrics.lockWaitTime(sparkContext),
    PhotonMetrics.hashedRelationSize(sparkContext),
    PhotonMetrics.peakMemoryUsage(sparkContext),
    PhotonMetrics.numResizes(sparkContext),
    PhotonMetrics.resizeTime(sparkContext),
    PhotonMetrics.numHashLookups(sparkContext),
    PhotonMetrics.avgHashProbesPerRow(sparkContext),
    PhotonMetrics.avgHashProbeStepsPerBatch(sparkContext),
    PhotonMetrics.numProbeRowsSuspended(sparkContext),
    PhotonMetrics.spillEvents(sparkContext),
    PhotonMetrics.numBytesSpilledFromLeft(sparkContext),
    PhotonMetrics.numBytesSpilledFromRight(sparkContext),
    PhotonMetrics.numUncompressedBytesSpilledFromLeft(sparkContext),
    PhotonMetrics.numUncompressedBytesSpilledFromRight(sparkContext),
    PhotonMetrics.numRowsSpilledFromLeft(sparkContext),
    PhotonMetrics.numRowsSpilledFromRight(sparkContext),
    PhotonMetrics.maxSpillRecursionDepth(sparkContext),
    PhotonMetrics.numSpillPartitionsCreated(sparkContext),
    PhotonMetrics.numSpillPartitionsWithRoleReversal(sparkContext),
    PhotonMetrics.numHashBailouts(sparkContext),
    PhotonMetrics.varLenMemorySizeBytes(sparkContext),
    PhotonMetrics.columnToRowPivotTimeNs(sparkContext),
    PhotonMetrics.varLenKey1MinSize(sparkContext),
    PhotonMetrics.varLenKey1MaxSize(sparkContext),
    PhotonMetrics.varLenKey2MinSize(sparkContext),
    PhotonMetrics.varLenKey2MaxSize(sparkContext),
    PhotonMetrics.varLenKey3MinSize(sparkContext),
    PhotonMetrics.varLenKey3MaxSize(sparkContext))

  /**
   * Both default to false, and implementations may override them. isNullAwareAntiJoin only changes
   * the proto type of LeftAnti joins.
   */
  def isNullAwareAntiJoin: Boolean = false
  def isSkewJoin: Boolean = false

  /**
   * Called after the join type, build side, keys and condition are set, and before the
   * HashJoinNode is built.
   */
  protected def configureProbe(probeBuilder: ExecNode.HashJoinNode.Builder): Unit

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    val protoBuildSide = buildSide match {
      case BuildLeft => proto.ExecNode.BuildSide.BUILD_LEFT
      case BuildRight => proto.ExecNode.BuildSide.BUILD_RIGHT
    }
    val probeBuilder = proto.ExecNode.HashJoinNode
      .newBuilder()
      .setJoinType(PhotonHashJoin.joinTypeToProto(joinType, isNullAwareAntiJoin))
      .setBuildSide(protoBuildSide)
    // Keys are added in sequence order, so left and right keys pair up by position.
    protoLeftKeys.foreach { x =>
      probeBuilder.addLeftKeys(x)
    }
    protoRightKeys.foreach { x =>
      probeBuilder.addRightKeys(x)
    }
    protoCondition match {
      case Some(protoCondition) => probeBuilder.setCondition(protoCondition)
      case None =>
    }
    configureProbe(probeBuilder)
    // The finished HashJoinNode is attached to an exec node tagged HASH_JOIN.
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.HASH_JOIN, Nil)
      .setHashJoin(probeBuilder.build())
      .build()
  }
}
