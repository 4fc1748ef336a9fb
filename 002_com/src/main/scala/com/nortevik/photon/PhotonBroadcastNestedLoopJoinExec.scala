/*
 * Plans a nested loop join with no join keys and one broadcast side, to be run by the native
 * engine. It derives the output schema, assembles the input RDD and serializes the join and its
 * optional compiled condition into an ExecNode. How the input is assembled depends on
 * isExecutorBroadcast. With a driver broadcast, only the streamed input is fed and the proto
 * carries the build side's broadcast id. With an executor broadcast, the one build partition is
 * paired with every streamed partition. The companion compiles the Catalyst condition against the
 * left output followed by the right output, and recompileProtos reruns that compilation.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonBroadcastNestedLoopJoinExec.recompileProtos
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.SortOrder
import org.apache.spark.sql.catalyst.optimizer.BuildLeft
import org.apache.spark.sql.catalyst.optimizer.BuildRight
import org.apache.spark.sql.catalyst.optimizer.BuildSide
import org.apache.spark.sql.catalyst.plans.ExistenceJoin
import org.apache.spark.sql.catalyst.plans.InnerLike
import org.apache.spark.sql.catalyst.plans.JoinType
import org.apache.spark.sql.catalyst.plans.LeftAnti
import org.apache.spark.sql.catalyst.plans.LeftOuter
import org.apache.spark.sql.catalyst.plans.LeftSemi
import org.apache.spark.sql.catalyst.plans.RightOuter
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.joins.BroadcastNestedLoopJoinExec
import org.apache.spark.sql.execution.joins.BroadcastNestedLoopJoinLike
import org.apache.spark.sql.execution.ExplainUtils

/**
 * protoCondition is the compiled form of condition and is transient; canonicalizeImpl nulls it, so
 * canonical comparison looks only at the Catalyst condition.
 */
case class PhotonBroadcastNestedLoopJoinExec(
    joinType: JoinType,
    buildSide: BuildSide,
    condition: Option[Expression],
    @transient protoCondition: Option[Expr],
    override val left: SparkPlan,
    override val right: SparkPlan,
    override val isExecutorBroadcast: Boolean) extends SparkPlan with PhotonizedNode
    with BroadcastNestedLoopJoinLike {

  override def leftKeys: Seq[Expression] = Nil

  override def rightKeys: Seq[Expression] = Nil

  override def simpleStringWithNodeId(): String = {
    val opId = ExplainUtils.getOpId(this)
    s"$nodeName $joinType ${buildSide} ($opId)".trim
  }

  /**
   * For example, with LeftOuter, left (a) and right (b) give a, b with b marked nullable, since
   * unmatched left rows carry nulls on the right. ExistenceJoin appends its exists attribute, and
   * any other type, such as FullOuter, throws.
   */
  override def output: Seq[Attribute] = {
    joinType match {
      case _: InnerLike =>
        left.output ++ right.output
      case LeftOuter =>
        left.output ++ right.output.map(_.withNullability(true))
      case RightOuter =>
        left.output.map(_.withNullability(true)) ++ right.output
      case LeftSemi | LeftAnti =>
        left.output
      case j: ExistenceJoin =>
        left.output :+ j.exists
      case x =>
        throw new IllegalArgumentException(
          s"PhotonBroadcastNestedLoopJoinExec should not take $x as the JoinType")
    }
  }

  /**
   * The cast throws if the build child is not a PhotonBroadcastAdapter. It is reached only when
   * isExecutorBroadcast is false.
   */
  private def buildSideAdapter: PhotonBroadcastAdapter = buildSide match {
    case BuildLeft => left.asInstanceOf[PhotonBroadcastAdapter]
    case BuildRight => right.asInstanceOf[PhotonBroadcastAdapter]
  }

  override def outputOrdering: Seq[SortOrder] = Nil

  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    PhotonMetrics.buildTime(sparkContext),
    PhotonMetrics.lockWaitTime(sparkContext),
    PhotonMetrics.bufferedRelationSize(sparkContext)
  )

  override def withRecompiledExprs(): PhotonizedNode = recompileProtos(this)

  override def executeInput(): RDD[NativePlanInputData] = {
    val (buildPlan, streamedPlan) = buildSide match {
      case BuildRight => (right, left)
      case BuildLeft => (left, right)
    }
    // With a driver broadcast, the native plan reads the build rows through the broadcast id set
    // in protoPlan, so only streamed input is produced here.
    if (!isExecutorBroadcast) {
      return streamedPlan.asInstanceOf[PhotonizedNode].executeInput()
    }

    // If we are doing an executor broadcast, we want to cartesian with a single partition from
    // the build side to get every pair of build + streamed partition.
    assert(buildPlan.isInstanceOf[PhotonShuffleExchangeSourceExec], buildPlan)
    val buildInput = buildPlan.asInstanceOf[PhotonizedNode].executeInput()
    val streamedInput = streamedPlan.asInstanceOf[PhotonizedNode].executeInput()
    // For example, one build partition and eight streamed partitions give eight cartesian
    // partitions, each holding the build input plus one streamed partition. This is why the build
    // side must have exactly one partition.
    assert(buildInput.getNumPartitions == 1)
    buildInput.cartesian(streamedInput).mapPartitionsInternal { iter =>
      new Iterator[NativePlanInputData]() {
        override def hasNext: Boolean = iter.hasNext
        override def next(): NativePlanInputData = {
          val (buildIter, streamedIter) = iter.next()
          // Each cartesian element is a pair of inputs; merge combines them into the single
          // NativePlanInputData the native plan consumes.
          buildIter.merge(streamedIter)
        }
      }
    }
  }

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    val protoJoinType = PhotonHashJoin.joinTypeToProto(joinType, isNullAwareAntiJoin = false)
    val protoBuildSide = buildSide match {
      case BuildLeft => ExecNode.BuildSide.BUILD_LEFT
      case BuildRight => ExecNode.BuildSide.BUILD_RIGHT
    }
    val joinBuilder =
      ExecNode.NestedLoopJoinNode.newBuilder()
        .setJoinType(protoJoinType)
        .setBuildSide(protoBuildSide)
        .setBroadcastIdForBroadcast(
          if (isExecutorBroadcast) {
            // -1 replaces a broadcast id because the build rows arrive through the merged input
            // from executeInput.
            -1L
          } else {
            buildSideAdapter.broadcastValue.id
          }
        )
    // When there is no condition, the condition field is left unset on the builder.
    protoCondition match {
      case Some(pc) => joinBuilder.setCondition(pc)
      case None =>
    }
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.NESTED_LOOP_JOIN, Nil)
      .setNestedLoopJoin(joinBuilder.build())
      .build()
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    defaultCanonicalize().asInstanceOf[PhotonBroadcastNestedLoopJoinExec]
      .copy(protoCondition = null)
  }

  override protected def stringArgsImpl: Iterator[Any] =
    Iterator(joinType, buildSide, condition, left, right)

  override protected def withNewChildrenInternal(
      newLeft: SparkPlan, newRight: SparkPlan): PhotonBroadcastNestedLoopJoinExec = {
    // protoCondition is carried over unchanged by copy; it is recompiled only through
    // withRecompiledExprs.
    copy(left = newLeft, right = newRight, isExecutorBroadcast = isExecutorBroadcast)
  }
}

/**
 * Factory class to create [[PhotonBroadcastNestedLoopJoinExec]] instances.
 */
object PhotonBroadcastNestedLoopJoinExec extends PhotonizedNodeBuilder {
  def tryCreate(
      plan: BroadcastNestedLoopJoinExec,
      left: SparkPlan,
      right: SparkPlan,
      isExecutorBroadcast: Boolean): Option[PhotonBroadcastNestedLoopJoinExec] = {
    tryCreate(
      plan,
      plan.joinType,
      plan.buildSide,
      plan.condition,
      left,
      right,
      isExecutorBroadcast
    )
  }

  def recompileProtos(
      plan: PhotonBroadcastNestedLoopJoinExec): PhotonBroadcastNestedLoopJoinExec = {
    // get throws if the condition no longer compiles for the current children.
    tryCreate(
      plan,
      plan.joinType,
      plan.buildSide,
      plan.condition,
      plan.left,
      plan.right,
      plan.isExecutorBroadcast
    ).get
  }

  def tryCreate(
      sourcePlan: SparkPlan,
      joinType: JoinType,
      buildSide: BuildSide,
      condition: Option[Expression],
      left: SparkPlan,
      right: SparkPlan,
      isExecutorBroadcast: Boolean): Option[PhotonBroadcastNestedLoopJoinExec] = {
    // The condition is compiled against left output followed by right output, so column positions
    // follow that order.
    val condExprCtx = PhotonExprCompiler.ExprContext.fromAttributes(left.output ++ right.output)
    withPhotonizedExprs(
      sourcePlan,
      Seq(condition.toSeq -> condExprCtx)
    ) {
      // One expression group is passed in, so one result comes back. headOption yields None when
      // condition was empty.
      case Seq(protoCondition) =>
        PhotonBroadcastNestedLoopJoinExec(
          joinType,
          buildSide,
          condition,
          protoCondition.headOption,
          left,
          right,
          isExecutorBroadcast
        )
    }
  }
}
