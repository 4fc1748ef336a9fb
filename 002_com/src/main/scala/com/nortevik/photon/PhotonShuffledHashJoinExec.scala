/*
 * Converts a Spark shuffled hash join or sort-merge join into a node that also carries proto forms
 * of its join keys and condition, and feeds that node's native input from both children. Each
 * companion entry point passes the plan's keys, join type, build side, condition and children to
 * PhotonHashJoin.tryCreate, together with a factory that has the plan's skew flag already bound.
 * recompileProtos rebuilds a node through the same path. At run time the node pairs up its
 * children's input partitions. It also drops the proto fields when it canonicalizes, so equality
 * rests on the Spark expressions.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenContext
import org.apache.spark.sql.catalyst.expressions.{Expression, SortOrder}
import org.apache.spark.sql.catalyst.optimizer.BuildSide
import org.apache.spark.sql.catalyst.plans.JoinType
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.execution.SparkPlan

object PhotonShuffledHashJoinExec {

  def tryCreate(
      plan: ShuffledHashJoinExec,
      left: SparkPlan,
      right: SparkPlan,
      buildSide: BuildSide): Option[PhotonShuffledHashJoinExec] = {
    // Here a ShuffledHashJoinExec is converted, and the node keeps the skew flag of that plan.
    PhotonHashJoin.tryCreate(
      plan,
      plan.leftKeys,
      plan.rightKeys,
      plan.joinType,
      buildSide,
      plan.condition,
      left,
      right,
      createWithSkewJoin(plan.isSkewJoin))
  }

  def tryCreate(
      plan: SortMergeJoinExec,
      left: SparkPlan,
      right: SparkPlan,
      buildSide: BuildSide): Option[PhotonShuffledHashJoinExec] = {
    // The sort-merge plan is only the source of keys, condition and skew flag, and the caller
    // chooses the build side.
    PhotonHashJoin.tryCreate(
      plan,
      plan.leftKeys,
      plan.rightKeys,
      plan.joinType,
      buildSide,
      plan.condition,
      left,
      right,
      createWithSkewJoin(plan.isSkewJoin))
  }

  /**
   * The node is run back through tryCreate so that its proto keys and condition are built again
   * from the Spark expressions. The .get throws NoSuchElementException if tryCreate returns None,
   * so this needs input that converted before.
   */
  def recompileProtos(plan: PhotonShuffledHashJoinExec): PhotonShuffledHashJoinExec = {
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
        createWithSkewJoin(plan.isSkewJoin))
      .get
  }

  /**
   * The first parameter list binds isSkewJoin. The second list is the factory's parameter list,
   * which tryCreate calls, so the skew flag survives any conversion or recompile.
   */
  private[photon] def createWithSkewJoin(isSkewJoin: Boolean)(
      leftKeys: Seq[Expression],
      rightKeys: Seq[Expression],
      joinType: JoinType,
      buildSide: BuildSide,
      condition: Option[Expression],
      protoLeftKeys: Seq[Expr],
      protoRightKeys: Seq[Expr],
      conditionOpt: Option[Expr],
      left: SparkPlan,
      right: SparkPlan) =
    PhotonShuffledHashJoinExec(
      leftKeys,
      rightKeys,
      joinType,
      buildSide,
      condition,
      protoLeftKeys,
      protoRightKeys,
      conditionOpt,
      left,
      right,
      isSkewJoin)
}

/**
 * Performs a shuffled hash join of two child relations.
 */
case class PhotonShuffledHashJoinExec(
    override val leftKeys: Seq[Expression],
    override val rightKeys: Seq[Expression],
    override val joinType: JoinType,
    override val buildSide: BuildSide,
    override val condition: Option[Expression],
    @transient override val protoLeftKeys: Seq[Expr],
    @transient override val protoRightKeys: Seq[Expr],
    @transient override val protoCondition: Option[Expr],
    override val left: SparkPlan,
    override val right: SparkPlan,
    override val isSkewJoin: Boolean)
    extends SparkPlan
    with PhotonizedNode
    with ShuffledJoin
    with PhotonHashJoin {

  /**
   * This node has no whole-stage codegen path, so the two codegen hooks below throw if they are
   * called.
   */
  override def supportCodegen: Boolean = false

  override def doProduce(ctx: CodegenContext): String = throw new UnsupportedOperationException

  override def inputRDDs(): Seq[RDD[InternalRow]] = throw new UnsupportedOperationException

  override def outputOrdering: Seq[SortOrder] = Nil

  override def withRecompiledExprs(): PhotonizedNode =
    PhotonShuffledHashJoinExec.recompileProtos(this)

  /**
   * Zips the partitions of both children and merges their inputs pairwise.
   */
  override def executeInput(): RDD[NativePlanInputData] = {
    // Both children must be PhotonizedNode, or the cast throws ClassCastException.
    val leftInput = left.asInstanceOf[PhotonizedNode].executeInput()
    val rightInput = right.asInstanceOf[PhotonizedNode].executeInput()
    leftInput.zipPartitionsInternal(rightInput) { (leftIter, rightIter) =>
      new Iterator[NativePlanInputData] {
        // The iteration stops when either side runs out, so any extra items on the longer side are
        // not read.
        override def hasNext: Boolean = leftIter.hasNext && rightIter.hasNext
        override def next(): NativePlanInputData = {
          leftIter.next().merge(rightIter.next())
        }
      }
    }
  }

  /**
   * The super[ShuffledJoin] call takes ShuffledJoin's partitioning over any definition in the
   * other mixed-in traits.
   */
  override def outputPartitioning: Partitioning = super[ShuffledJoin].outputPartitioning

  /**
   * Clears the proto expressions and keeps the special fields such as isSkewJoin.
   */
  override protected def canonicalizeImpl(): SparkPlan = {
    // The copy also keeps left, right and isSkewJoin from the default result, so only the three
    // proto fields are cleared.
    val defaultCanonicalized = defaultCanonicalize().asInstanceOf[PhotonShuffledHashJoinExec]
    defaultCanonicalized.copy(
      protoLeftKeys = null,
      protoRightKeys = null,
      protoCondition = null,
      left = defaultCanonicalized.left,
      right = defaultCanonicalized.right,
      isSkewJoin = defaultCanonicalized.isSkewJoin
    )
  }

  override protected def stringArgsImpl: Iterator[Any] = {
    // The proto fields and isSkewJoin are left out of the plan's argument string.
    Iterator(leftKeys, rightKeys, joinType, buildSide, condition, left, right)
  }

  override protected def withNewChildrenInternal(
      newLeft: SparkPlan,
      newRight: SparkPlan): PhotonShuffledHashJoinExec = copy(left = newLeft, right = newRight)

  /**
   * Marks the build side input as not broadcast.
   */
  override protected def configureProbe(probeBuilder: ExecNode.HashJoinNode.Builder): Unit = {
    // The build side here comes through a shuffle and not a broadcast, so the flag is set to
    // false.
    probeBuilder.setIsBroadcastInput(false)
  }

}
