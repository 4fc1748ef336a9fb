/*
 * Swaps Delta's invariant-checking physical operator for a Photon node that carries its NOT NULL
 * and CHECK constraints as protobuf invariants. The companion builds the Catalyst checks from the
 * Delta plan and compiles each constraint's expressions through withPhotonizedExprs. It returns
 * None unless every constraint converts. The exec node reports its child's output, partitioning
 * and ordering, and emits the stored protos in protoPlan. withRecompiledExprs rebuilds those
 * protos from the Catalyst invariants it keeps.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.InvariantCheckerNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import com.nortevik.sql.transaction.tahoe.constraints.{CheckDeltaInvariant, Constraints, DeltaInvariantCheckerExec}
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.{Attribute, Cast, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.types.StringType

case class PhotonInvariantCheckerExec(
    invariants: Seq[CheckDeltaInvariant],
    @transient protoInvariants: Seq[InvariantCheckerNode.Invariant],
    child: SparkPlan
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  override def output: Seq[Attribute] = child.output
  override def outputPartitioning: Partitioning = child.outputPartitioning
  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager
  ): ExecNode = {
    val nodeBuilder = InvariantCheckerNode.newBuilder()
    // The proto lists the invariants in the same order as the invariants sequence, because
    // tryCreate builds them with an order-preserving flatMap.
    protoInvariants.foreach(nodeBuilder.addInvariants)
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.INVARIANT_CHECKER, Nil)
      .setInvariantChecker(nodeBuilder.build())
      .build()
  }

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonInvariantCheckerExec.recompileProtos(this)
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    // The protos are set to null in the canonical form, so plans with the same invariants and
    // child compare equal whatever their compiled protos hold.
    defaultCanonicalize().asInstanceOf[PhotonInvariantCheckerExec].copy(protoInvariants = null)
  }

  /**
   * The plan string shows only the Catalyst invariants and the child, never the proto messages.
   */
  override protected def stringArgsImpl: Iterator[Any] = Iterator(invariants, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonInvariantCheckerExec =
    copy(child = newChild)
}

object PhotonInvariantCheckerExec extends PhotonizedNodeBuilder {

  def tryCreate(plan: DeltaInvariantCheckerExec): Option[PhotonInvariantCheckerExec] = {
    val invariants = DeltaInvariantCheckerExec.buildInvariantChecks(
      plan.output,
      plan.constraints,
      plan.session
    )
    tryCreate(plan, invariants, plan.child)
  }

  def recompileProtos(plan: PhotonInvariantCheckerExec): PhotonInvariantCheckerExec = {
    // Calling .get assumes the same invariants convert again as they did when this node was first
    // built; if they don't, it throws NoSuchElementException.
    tryCreate(plan, plan.invariants, plan.child).get
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      invariants: Seq[CheckDeltaInvariant],
      child: SparkPlan
  ): Option[PhotonInvariantCheckerExec] = {
    val exprCtx = PhotonExprCompiler.ExprContext.fromPlan(child)

    // When an invariant's expressions can't be compiled, it adds no element here, and the size
    // check below catches that.
    val protoInvariants = invariants.flatMap { invariant =>
      invariant.constraint match {
        case Constraints.NotNull(column) =>
          withPhotonizedExprs(sourcePlan, Seq((invariant.child :: Nil) -> exprCtx)) {
            case Seq(Seq(protoExtractor)) =>
              val notNullBuilder = InvariantCheckerNode.Invariant.NotNull.newBuilder()
              // UnresolvedAttribute joins the column's name parts into one dotted name, quoting a
              // part that contains a dot.
              notNullBuilder.setColumnName(UnresolvedAttribute(column).name)
              notNullBuilder.setColumnExtractor(protoExtractor)

              val invariantBuilder = InvariantCheckerNode.Invariant.newBuilder()
              invariantBuilder.setTag(InvariantCheckerNode.Invariant.Tag.NOT_NULL)
              invariantBuilder.setNotNull(notNullBuilder.build())
              invariantBuilder.build()
          }

        case check: Constraints.Check =>
          // Names and casts come from the same map, so their orders match. For example, columns a
          // and b give the names [a, b] and the casts [CAST(a AS STRING), CAST(b AS STRING)].
          val columnToStringExprs = invariant.columnExtractors.values.toSeq.map { expr =>
            Cast(expr, StringType)
          }
          withPhotonizedExprs(
            sourcePlan,
            Seq((invariant.child :: Nil) -> exprCtx, columnToStringExprs -> exprCtx)
          ) { case Seq(Seq(protoPredicate), protoColumnToStringExprs) =>
            val checkBuilder = InvariantCheckerNode.Invariant.Check.newBuilder()
            checkBuilder.setName(check.name)
            checkBuilder.setSql(check.expression.sql)
            checkBuilder.setPredicate(protoPredicate)
            invariant.columnExtractors.keys.foreach(checkBuilder.addColumnNames)
            protoColumnToStringExprs.foreach(checkBuilder.addColumnToStringExprs)

            val invariantBuilder = InvariantCheckerNode.Invariant.newBuilder()
            invariantBuilder.setTag(InvariantCheckerNode.Invariant.Tag.CHECK)
            invariantBuilder.setCheck(checkBuilder.build())
            invariantBuilder.build()
          }
      }
    }

    // Could not convert all invariants so do not run this in Photon.
    if (protoInvariants.size != invariants.size) {
      return None
    }

    Some(
      PhotonInvariantCheckerExec(
        invariants,
        protoInvariants,
        child
      )
    )
  }
}
