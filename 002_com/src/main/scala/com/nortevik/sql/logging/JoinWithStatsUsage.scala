/*
 * Builds a usage record of how well cost-based statistics covered a query's joins and aggregates.
 * `apply` counts joins and grouped aggregates in the optimized plan that have row-count and column
 * statistics. `collectEstimates` walks the `SparkPlanWithMetrics` tree bottom-up, tracking join
 * and aggregate depths. For each join, each grouped aggregate and each statistics-free child
 * beneath them, it records estimated against actual rows and bytes. The counts and estimates are
 * packaged together, or `None` when nothing was found.
 */
package com.nortevik.sql.logging

import scala.collection.mutable.ArrayBuffer

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.catalyst.plans.ExistenceJoin
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.optimizer.statsEstimation.{AggregateEstimation, JoinEstimation}

/**
 * The `JsonDeserialize` annotations make Jackson read each Option's content as Integer, because
 * the Int type argument is erased at runtime.
 */
case class JoinWithStatsUsage(
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    numJoins: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    numJoinsWithColStats: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    numAggrs: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    numAggrsWithColStats: Option[Int],
    estimates: Option[Seq[StatsEstimates]])

object JoinWithStatsUsage {
  /**
   * True only for a Join that has a row-count estimate and at least one join key that
   * `JoinEstimation` finds column statistics for.
   */
  private def joinWithColStats(l: LogicalPlan) : Boolean = {
    l match {
      case j: Join =>
        j.stats.rowCount.isDefined &&
          JoinEstimation(j).extractJoinKeysWithColStats().nonEmpty
      case _ => false
    }
  }

  /**
   * A global aggregate, which has no grouping expressions, never counts. Column statistics are
   * checked on the child's stats for the grouping expressions.
   */
  private def aggrWithColStats(l: LogicalPlan) : Boolean = {
    l match {
      case a: Aggregate =>
        a.groupingExpressions.nonEmpty && a.stats.rowCount.isDefined &&
          AggregateEstimation.groupingColStatsExist(a.child.stats, a.groupingExpressions)
      case a: AggregatePart =>
        a.groupingExpressions.nonEmpty && a.stats.rowCount.isDefined &&
          AggregateEstimation.groupingColStatsExist(a.child.stats, a.groupingExpressions)
      case _ => false
    }
  }

  def collectEstimates(
      qe: QueryExecution,
      planWithMetrics: SparkPlanWithMetrics): Seq[StatsEstimates] = {
    // `collectFromNode` appends to this buffer in post-order, so entries for inner operators come
    // before the operators above them.
    var est = new ArrayBuffer[StatsEstimates]()

    def collectNodeStatsEstimates(
        n: SparkPlanWithMetrics,
        joinDepth: Int,
        aggrDepth: Int): NodeStatsEstimates = {
      val actualOutputRows = n.getOutputRows
      val estimatedOutputRows = n.getEstimatedOutputRows
      val actualSizeInBytes =
        // Sums only positive per-task values. The result is `None` when the node has no data-size
        // metric.
        n.getDataSizeMetric.map(_.taskValues.filter(_ > 0).sum)
      val estimatedSizeInBytes = n.getEstimatedSizeInBytes
      NodeStatsEstimates(
        Some(joinDepth), Some(aggrDepth),
        estimatedOutputRows, actualOutputRows,
        estimatedSizeInBytes, actualSizeInBytes)
    }

    def collectFromNode(
        n: SparkPlanWithMetrics,
        operation: String,
        joinDepth: Int,
        aggrDepth: Int,
        childrenDepths: Seq[(Int, Int)])
    : Unit = {
      val thisEst = collectNodeStatsEstimates(n, joinDepth, aggrDepth)
      val childrenEst: Option[Seq[NodeStatsEstimates]] =
        if (operation == "Join") {
          // This holds because `collectFromTree` builds `childrenDepths` by mapping over the same
          // children in the same order.
          assert(childrenDepths.length == n.children.length)
          val estimates =
            // Only joins record per-child estimates, each tagged with that child's own subtree
            // depths.
            n.children.zip(childrenDepths).map { case (child, (childJoinDepth, childAggrDepth)) =>
              collectNodeStatsEstimates(child, childJoinDepth, childAggrDepth)
            }
          if (estimates.nonEmpty) Some(estimates) else None
        } else {
          None
        }
      val hasColumnStats: Option[Boolean] = operation match {
        case "Leaf" => n.getLogicalPlan.map(_.stats.attributeStats.nonEmpty)
        case "Join" => n.getLogicalPlan.map(joinWithColStats)
        case "Aggr" => n.getLogicalPlan.map(aggrWithColStats)
        case _ => None
      }
      // The plan text is included only when the tracking conf is enabled on the physical plan;
      // otherwise it is `None`.
      val plan: Option[String] = n.physicalPlan.collect {
        case p if p.conf.getConf(SQL_USAGE_LOGGING_CBO_STATS_TRACK_PLAN) =>
          p.toString
      }
      val joinType: String = n.logicalPlan match {
        case Some(j: Join) =>
          // An existence join is labelled with a fixed string. Other joins use their SQL name, so
          // an inner join appends "(INNER)" to the physical class name.
          if (j.joinType.isInstanceOf[ExistenceJoin]) {
            "(EXISTENCE)"
          } else {
            s"(${j.joinType.sql})"
          }
        case _ =>
          ""
      }
      est += StatsEstimates(
        Some(operation), n.physicalPlan.map(_.getClass.getSimpleName + joinType),
        Some(joinDepth), Some(aggrDepth),
        thisEst.estOut, thisEst.actOut,
        thisEst.estOutBytes, thisEst.actOutBytes,
        hasColumnStats,
        childrenEst,
        plan)
    }

    // Returns the summed join and aggregate depths of the subtree; a global aggregate resets both.
    def collectFromTree(n: SparkPlanWithMetrics) : (Int, Int) = {
      // Worked example: for a join of two scans, each scan returns (0,0) and is recorded as Leaf,
      // and the join gets depth 1. For a join over that join and a third scan, the children give
      // (1,0) and (0,0). Only the scan is recorded as Leaf, and the outer join gets depth 2.
      var joinDepth = 0
      var aggrDepth = 0
      val isJoin = n.logicalPlan match {
        case Some(_: Join) => true
        case _ => false
      }
      val (isNonGlobalAggr, isGlobalAggr) = n.logicalPlan match {
        case Some(a: Aggregate) => (a.groupingExpressions.nonEmpty, a.groupingExpressions.isEmpty)
        case Some(a: AggregatePart) => (a.groupingExpressions.nonEmpty, a.groupingExpressions.isEmpty)
        case _ => (false, false)
      }
      val childrenDepths: Seq[(Int, Int)] = n.children.map { child =>
        val (j, a) = collectFromTree(child)
        // A child is recorded as Leaf only under a join or grouped aggregate, and only when no
        // join or grouped aggregate lies beneath it. Depths from all children are summed, so a
        // join over two depth-1 joins reaches depth 3.
        if ((isJoin || isNonGlobalAggr) && j == 0 && a == 0) {
          collectFromNode(child, "Leaf", 0, 0, Nil)
        }
        joinDepth += j
        aggrDepth += a
        (j, a)
      }
      if (isJoin) {
        joinDepth += 1
        collectFromNode(n, "Join", joinDepth, aggrDepth, childrenDepths)
      }
      if (isNonGlobalAggr) {
        aggrDepth += 1
        collectFromNode(n, "Aggr", joinDepth, aggrDepth, childrenDepths)
      }
      // Returning (0,0) makes an enclosing join or grouped aggregate treat this global-aggregate
      // subtree as a Leaf.
      if (isGlobalAggr) {
        aggrDepth = 0
        joinDepth = 0
      }
      (joinDepth, aggrDepth)
    }
    collectFromTree(planWithMetrics)
    est
  }

  def apply(
      qe : QueryExecution,
      planWithMetrics: SparkPlanWithMetrics) : Option[JoinWithStatsUsage] = {

    // Each matching node contributes one element to the collected sequence, so `size` is the
    // count.
    val numJoinsWithStats : Int = qe.optimizedPlan.collect {
      case j : Join if j.stats.rowCount.isDefined => 1
    }.size

    val numJoinsWithColStats : Int = qe.optimizedPlan.collect {
      case j if joinWithColStats(j) => 1
    }.size

    val numAggrsWithStats : Int = qe.optimizedPlan.collect {
      case a: Aggregate if a.groupingExpressions.nonEmpty && a.stats.rowCount.isDefined =>
        1
      case a: AggregatePart if a.groupingExpressions.nonEmpty && a.stats.rowCount.isDefined =>
        1
    }.size

    val numAggrsWithColStats : Int = qe.optimizedPlan.collect {
      case a if aggrWithColStats(a) => 1
    }.size

    // This collection runs regardless of the counts, so leaf-only estimates can still make the
    // result non-empty.
    val estimates = collectEstimates(qe, planWithMetrics)
    // Only return an object if there are any joins or aggregates
    if (numJoinsWithStats > 0 || numJoinsWithColStats > 0 ||
      numAggrsWithStats > 0 || numAggrsWithColStats > 0 || estimates.nonEmpty) {
      Some(JoinWithStatsUsage(
        Some(numJoinsWithStats), Some(numJoinsWithColStats),
        Some(numAggrsWithStats), Some(numAggrsWithColStats),
        Some(estimates)
      ))
    } else {
      None
    }
  }
}
