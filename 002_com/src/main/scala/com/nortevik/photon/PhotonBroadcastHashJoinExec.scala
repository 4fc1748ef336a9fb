/*
 * Defines a Spark physical hash join that runs natively, with its build side coming either from a
 * broadcast variable or, under executor broadcast, from a single-partition shuffle paired with
 * every streamed partition. The companion object builds nodes through PhotonHashJoin.tryCreate and
 * hands it a curried factory that fixes the null-aware and executor-broadcast flags.
 * recompileProtos reuses that same path. executeInput supplies the native input RDD, and
 * configureProbe fills the broadcast fields of the probe's proto builder.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr

import org.apache.spark.ContextCleanerEdge._
import org.apache.spark.SparkContextEdge._
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.expressions.{Expression, SortOrder}
import org.apache.spark.sql.catalyst.optimizer.BuildSide
import org.apache.spark.sql.catalyst.plans.JoinType
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.{AQEShuffleReadExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.joins.BroadcastHashJoinLike

/**
 * Photon hash join whose build side is broadcast, either through a broadcast variable or,
 * with executor broadcast, from a single-partition shuffle.
 */
case class PhotonBroadcastHashJoinExec(
    leftKeys: Seq[Expression],
    rightKeys: Seq[Expression],
    joinType: JoinType,
    override val isNullAwareAntiJoin: Boolean = false,
    buildSide: BuildSide,
    condition: Option[Expression],
    @transient protoLeftKeys: Seq[Expr],
    @transient protoRightKeys: Seq[Expr],
    @transient protoCondition: Option[Expr],
    left: SparkPlan,
    right: SparkPlan,
    isExecutorBroadcast: Boolean)
    extends SparkPlan
    with PhotonizedNode
    with BroadcastHashJoinLike
    with PhotonHashJoin {

  /**
   * Partitions follow the streamed child: without executor broadcast only streamed input is read,
   * and with it the 1 × N cartesian keeps streamed partition j at index j.
   */
  override def outputPartitioning: Partitioning = streamedPlan.outputPartitioning

  /**
   * No ordering is reported, so parent operators cannot assume that rows are sorted.
   */
  override def outputOrdering: Seq[SortOrder] = Nil

  override def withRecompiledExprs(): PhotonizedNode = {
    // Rebuilds through the companion object; it throws if PhotonHashJoin.tryCreate returns None.
    PhotonBroadcastHashJoinExec.recompileProtos(this)
  }

  override def executeInput(): RDD[NativePlanInputData] = {
    // Without executor broadcast, only the streamed side provides input
    if (!isExecutorBroadcast) {
      // The cast assumes the streamed child is a PhotonizedNode; any other plan fails here with
      // ClassCastException.
      streamedPlan.asInstanceOf[PhotonizedNode].executeInput()
    } else {
      assert(buildPlan.isInstanceOf[PhotonShuffleExchangeSourceExec])
      val buildInput = buildPlan.asInstanceOf[PhotonizedNode].executeInput()
      val streamedInput = streamedPlan.asInstanceOf[PhotonizedNode].executeInput()
      // With exactly one build partition, cartesian yields 1 × N partitions and partition j pairs
      // the build input with streamed partition j. For example, 1 build and 4 streamed partitions
      // give 4 output partitions at indices 0·4+j.
      assert(buildInput.getNumPartitions == 1)
      buildInput.cartesian(streamedInput).mapPartitionsInternal { iter =>
        new Iterator[NativePlanInputData] {
          override def hasNext: Boolean = {
            iter.hasNext
          }
          override def next(): NativePlanInputData = {
            // cartesian emits one pair for every build element and every streamed element in the
            // partition, and each pair produces one merged input.
            val (buildIter, streamedIter) = iter.next()
            // Merges build side and streamed side input
            buildIter.merge(streamedIter)
          }
        }
      }
    }
  }

  /**
   * Nulling the transient proto fields makes canonical equality depend only on the Catalyst fields
   * and the flags.
   */
  override protected def canonicalizeImpl(): SparkPlan = {
    // The proto-exprs are nulled out in the canonical form.
    defaultCanonicalize().asInstanceOf[PhotonBroadcastHashJoinExec].copy(
      protoLeftKeys = null,
      protoRightKeys = null,
      protoCondition = null
    )
  }

  /**
   * The proto expressions are left out, so the plan string shows only the Catalyst-level arguments
   * and the two flags.
   */
  override protected def stringArgsImpl: Iterator[Any] = {
    Iterator(
      leftKeys,
      rightKeys,
      joinType,
      buildSide,
      condition,
      left,
      right,
      isNullAwareAntiJoin,
      isExecutorBroadcast
    )
  }

  /**
   * copy keeps the existing proto keys and condition for the new children.
   */
  override protected def withNewChildrenInternal(
      newLeft: SparkPlan,
      newRight: SparkPlan): PhotonBroadcastHashJoinExec = copy(left = newLeft, right = newRight)

  override protected def configureProbe(probeBuilder: ExecNode.HashJoinNode.Builder): Unit = {
    probeBuilder.setIsBroadcastInput(true)

    // Without executor broadcast, the build side is a broadcast variable; pass its id
    // and total row count
    if (!isExecutorBroadcast) {
      assert(buildPlan.isInstanceOf[PhotonBroadcastAdapter])
      val b = buildPlan.asInstanceOf[PhotonBroadcastAdapter]
      // The row count is the sum of numRows over every element of the broadcast value; for
      // example, elements of 3 and 5 rows give 8.
      probeBuilder.setBroadcastNumRows(b.broadcastValue.value.map(_.numRows.toLong).sum)
      probeBuilder.setBroadcastIdForBroadcast(b.broadcastValue.id)
    } else {
      // Otherwise, register the join relation block for cleanup and take the row count
      // from the shuffle stage statistics when available
      sparkContext.cleaner.foreach { cleaner =>
        // The block id uses -1 and this node's id, matching the -1 broadcast id set just below,
        // and ties the block's cleanup to this plan object.
        cleaner.registerBlockForCleanUp(this, BroadcastRelationManager.getBlockId(-1, id, false))
      }
      probeBuilder.setBroadcastIdForBroadcast(-1L)
      // The statistics are found either on a stage directly under the source or on a stage under
      // an AQE shuffle read; any other shape yields None.
      val rowCount = buildPlan match {
        case PhotonShuffleExchangeSourceExec(
            PhotonExecBroadcastShuffleStage(stage: ShuffleQueryStageExec)) =>
          stage.shuffle.runtimeStatistics.rowCount
        case PhotonShuffleExchangeSourceExec(inputAdapter: AQEShuffleReadExec) =>
          inputAdapter.child match {
            case PhotonExecBroadcastShuffleStage(stage: ShuffleQueryStageExec) =>
              stage.shuffle.runtimeStatistics.rowCount
            case _ => None
          }
        case _ => None
      }
      // When there are no statistics, the row count field is left unset on the builder.
      rowCount.foreach(value => probeBuilder.setBroadcastNumRows(value.longValue))
      ()
    }
  }
}

object PhotonBroadcastHashJoinExec {
  def tryCreate(
      plan: SparkPlan,
      left: SparkPlan,
      right: SparkPlan,
      joinType: JoinType,
      buildSide: BuildSide,
      leftKeys: Seq[Expression],
      rightKeys: Seq[Expression],
      condition: Option[Expression],
      isNullAwareAntiJoin: Boolean,
      isExecutorBroadcast: Boolean): Option[PhotonBroadcastHashJoinExec] = {
    // The partially applied factory gives PhotonHashJoin the constructor it calls once the proto
    // expressions are compiled; the result is None when creation does not succeed.
    PhotonHashJoin.tryCreate(
      plan,
      leftKeys,
      rightKeys,
      joinType,
      buildSide,
      condition,
      left,
      right,
      createWithNaaj(isNullAwareAntiJoin, isExecutorBroadcast)
    )
  }

  def recompileProtos(plan: PhotonBroadcastHashJoinExec): PhotonBroadcastHashJoinExec = {
    PhotonHashJoin
      .tryCreate(
        plan,
        plan.leftKeys,
        plan.rightKeys,
        plan.joinType,
        plan.buildSide,
        plan.condition,
        plan.left,
        plan.right,
        createWithNaaj(plan.isNullAwareAntiJoin, plan.isExecutorBroadcast)
      )
      .get
  }

  /**
   * The first parameter list fixes the two flags, and the second matches the factory shape that
   * PhotonHashJoin.tryCreate calls. The null-aware flag moves to the fourth constructor position.
   */
  private def createWithNaaj(
      isNullAwareAntiJoin: Boolean,
      isExecutorBroadcast: Boolean
  )(
      leftKeys: Seq[Expression],
      rightKeys: Seq[Expression],
      joinType: JoinType,
      buildSide: BuildSide,
      condition: Option[Expression],
      protoLeftKeys: Seq[Expr],
      protoRightKeys: Seq[Expr],
      conditionOpt: Option[Expr],
      left: SparkPlan,
      right: SparkPlan): PhotonBroadcastHashJoinExec = {
    PhotonBroadcastHashJoinExec(
      leftKeys,
      rightKeys,
      joinType,
      isNullAwareAntiJoin,
      buildSide,
      condition,
      protoLeftKeys,
      protoRightKeys,
      conditionOpt,
      left,
      right,
      isExecutorBroadcast
    )
  }
}
