/*
 * Every visit method, and default for node types without one, hands the node to estimate, so all
 * operator kinds are estimated the same way. estimate reads the node's conf on each call and
 * passes the node to BasicStatsPlanVisitor when cost-based optimization is on, else to
 * SizeInBytesOnlyStatsPlanVisitor. Those visitors dispatch on the node type again to compute the
 * result. The object holds no state, so calls need no particular order.
 */
package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.plans.logical.{
  Aggregate,
  Distinct,
  Except,
  Expand,
  Filter,
  Generate,
  GlobalLimit,
  Intersect,
  Join,
  LocalLimit,
  LogicalPlan,
  LogicalPlanVisitor,
  Offset,
  Pivot,
  Project,
  RebalancePartitions,
  Repartition,
  RepartitionByExpression,
  Sample,
  ScriptTransformation,
  Sort,
  Statistics,
  Tail,
  Union,
  Window,
  WithCTE
}
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{
  BasicStatsPlanVisitor,
  SizeInBytesOnlyStatsPlanVisitor
}

/**
 * The runtime's estimator of plan statistics, set once the runtime's edge mode is on. It estimates
 * each node as Spark does: with column statistics when cost-based optimization is on, else by
 * size in bytes only.
 */
object DatabricksLogicalPlanStatsVisitor extends LogicalPlanVisitor[Statistics] {
  /**
   * The choice is made per call and never cached, so a change to the cost-based setting applies to
   * the next node estimated.
   */
  private def estimate(p: LogicalPlan): Statistics =
    if (p.conf.cboEnabled) BasicStatsPlanVisitor.visit(p)
    else SizeInBytesOnlyStatsPlanVisitor.visit(p)

  /**
   * Catches node types that have no specific visit method below and estimates them through the
   * same choice.
   */
  override def default(p: LogicalPlan): Statistics = estimate(p)

  /**
   * These overrides all route to estimate, so each behaves exactly like default. Listing a node
   * type here changes nothing unless its body is changed too.
   */
  override def visitAggregate(p: Aggregate): Statistics = estimate(p)
  override def visitDistinct(p: Distinct): Statistics = estimate(p)
  override def visitExcept(p: Except): Statistics = estimate(p)
  override def visitExpand(p: Expand): Statistics = estimate(p)
  override def visitFilter(p: Filter): Statistics = estimate(p)
  override def visitGenerate(p: Generate): Statistics = estimate(p)
  override def visitGlobalLimit(p: GlobalLimit): Statistics = estimate(p)
  override def visitOffset(p: Offset): Statistics = estimate(p)
  override def visitIntersect(p: Intersect): Statistics = estimate(p)
  override def visitJoin(p: Join): Statistics = estimate(p)
  override def visitLocalLimit(p: LocalLimit): Statistics = estimate(p)
  override def visitPivot(p: Pivot): Statistics = estimate(p)
  override def visitProject(p: Project): Statistics = estimate(p)
  override def visitRepartition(p: Repartition): Statistics = estimate(p)
  override def visitRepartitionByExpr(p: RepartitionByExpression): Statistics = estimate(p)
  override def visitRebalancePartitions(p: RebalancePartitions): Statistics = estimate(p)
  override def visitSample(p: Sample): Statistics = estimate(p)
  override def visitScriptTransform(p: ScriptTransformation): Statistics = estimate(p)
  override def visitUnion(p: Union): Statistics = estimate(p)
  override def visitWindow(p: Window): Statistics = estimate(p)
  override def visitTail(p: Tail): Statistics = estimate(p)
  override def visitSort(p: Sort): Statistics = estimate(p)
  override def visitWithCTE(p: WithCTE): Statistics = estimate(p)
}
