package com.nortevik.sql.logging

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.{InputAdapter, SparkPlan, WholeStageCodegenExec}
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, QueryStageExec}
import org.apache.spark.sql.internal.SQLConf

/**
 * The value of one SQL metric of a plan node: its value as the status store shows it, and the
 * values of the single tasks, when known.
 */
case class PlanMetricValues(name: String, value: String, taskValues: Seq[Long])

/**
 * A node of an executed plan with the values of its SQL metrics. Adaptive plans, query stages and
 * whole-stage codegen are looked through: their nodes stand in the tree with the id of the query
 * stage or codegen stage they ran in. Subqueries are kept apart from the children.
 *
 * @param physicalPlan the plan node.
 * @param logicalPlan the logical plan the node was planned from, when it is linked.
 * @param nodeName the node's name.
 * @param description the node's one-line description.
 * @param metrics the metric values by metric name.
 * @param children the nodes of the children.
 * @param subqueries the nodes of the subqueries' plans.
 * @param nodeId the node's position in a pre-order walk of the whole tree, from 0.
 * @param codegenStageId the whole-stage codegen stage the node ran in.
 * @param queryStageId the adaptive query stage the node ran in.
 * @param output the names of the node's output columns.
 */
case class SparkPlanWithMetrics(
    physicalPlan: Option[SparkPlan],
    logicalPlan: Option[LogicalPlan],
    nodeName: String,
    description: Option[String],
    metrics: Map[String, PlanMetricValues],
    children: Seq[SparkPlanWithMetrics],
    subqueries: Seq[SparkPlanWithMetrics],
    nodeId: Int,
    codegenStageId: Option[Int],
    queryStageId: Option[Int],
    output: Seq[String]) {

  /** The logical plan the node was planned from. */
  def getLogicalPlan: Option[LogicalPlan] = logicalPlan

  /** The total of the positive task values of a metric, or None when the node has no such metric. */
  private def metricTotal(name: String): Option[Long] =
    metrics.get(name).map(_.taskValues.filter(_ > 0).sum)

  /** The number of rows the node output. */
  def getOutputRows: Option[Long] = metricTotal("numOutputRows")

  /** The metric of the bytes the node moved, as exchanges report it. */
  def getDataSizeMetric: Option[PlanMetricValues] = metrics.get("dataSize")

  /** The optimizer's estimate of the rows the node outputs. */
  def getEstimatedOutputRows: Option[BigInt] = logicalPlan.flatMap(_.stats.rowCount)

  /** The optimizer's estimate of the bytes the node outputs. */
  def getEstimatedSizeInBytes: Option[BigInt] = logicalPlan.map(_.stats.sizeInBytes)

  /** Runs `f` on this node, then on its children and subqueries, depth first. */
  def foreach(f: SparkPlanWithMetrics => Unit): Unit = {
    f(this)
    children.foreach(_.foreach(f))
    subqueries.foreach(_.foreach(f))
  }

  /** The results of `f` on every node, in the order of [[foreach]]. */
  def map[A](f: SparkPlanWithMetrics => A): Seq[A] = {
    val result = Seq.newBuilder[A]
    foreach(node => result += f(node))
    result.result()
  }

  /** The results of `pf` on the nodes where it is defined, in the order of [[foreach]]. */
  def collect[A](pf: PartialFunction[SparkPlanWithMetrics, A]): Seq[A] = {
    val result = Seq.newBuilder[A]
    foreach(node => if (pf.isDefinedAt(node)) result += pf(node))
    result.result()
  }

  /** The tree with names, ids and metric totals only, as it is logged. */
  def toSimplePlanWithMetrics(): SimplePlanWithMetrics = SimplePlanWithMetrics(
    nodeId,
    nodeName,
    codegenStageId,
    queryStageId,
    metrics.map { case (name, m) => name -> m.value },
    children.map(_.toSimplePlanWithMetrics()),
    subqueries.map(_.toSimplePlanWithMetrics()))
}

object SparkPlanWithMetrics {

  /**
   * Builds the tree of an executed plan. `metrics` holds, by accumulator id, the value of each SQL
   * metric as the status store shows it and the values of its tasks.
   */
  def apply(plan: SparkPlan, metrics: Map[Long, (String, Seq[Long])]): SparkPlanWithMetrics = {
    var nextId = 0
    val maxFields = SQLConf.get.maxToStringFields

    def build(
        plan: SparkPlan,
        codegenStageId: Option[Int],
        queryStageId: Option[Int]): SparkPlanWithMetrics = plan match {
      case a: AdaptiveSparkPlanExec => build(a.executedPlan, codegenStageId, queryStageId)
      case s: QueryStageExec => build(s.plan, codegenStageId, Some(s.id))
      case w: WholeStageCodegenExec => build(w.child, Some(w.codegenStageId), queryStageId)
      case i: InputAdapter => build(i.child, None, queryStageId)
      case _ =>
        val nodeId = nextId
        nextId += 1
        val nodeMetrics = plan.metrics.map { case (name, metric) =>
          val (value, taskValues) = metrics.getOrElse(metric.id, ("", Seq.empty[Long]))
          name -> PlanMetricValues(name, value, taskValues)
        }
        val children = plan.children.map(build(_, codegenStageId, queryStageId))
        val subqueries = plan.subqueries.map(build(_, None, None))
        SparkPlanWithMetrics(
          Some(plan),
          plan.logicalLink,
          plan.nodeName,
          Some(plan.simpleString(maxFields)),
          nodeMetrics,
          children,
          subqueries,
          nodeId,
          codegenStageId,
          queryStageId,
          plan.output.map(_.name))
    }

    build(plan, None, None)
  }
}

/**
 * A node of an executed plan as the simple plan usage logs it: its id and name, the stages it ran
 * in, and the values of its metrics.
 */
case class SimplePlanWithMetrics(
    id: Int,
    name: String,
    codegenStageId: Option[Int],
    queryStageId: Option[Int],
    metrics: Map[String, String],
    children: Seq[SimplePlanWithMetrics],
    subqueries: Seq[SimplePlanWithMetrics])
