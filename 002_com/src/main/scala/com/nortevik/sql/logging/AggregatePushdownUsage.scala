package com.nortevik.sql.logging

import org.apache.spark.sql.catalyst.plans.logical

import scala.collection.mutable.ArrayBuffer
import org.apache.spark.sql.execution.QueryExecution

case class AggregatePushdownUsage(
  finalAggr: Option[AggrInOutRows],
  lastPartialAggr: Option[AggrInOutRows],
  pushedAggrs: Option[Seq[AggrInOutRows]]
)

object AggregatePushdownUsage {

  /** Returns input/output rows of the given node. */
  def getInOut(n: SparkPlanWithMetrics): AggrInOutRows = {
    val numOutput = n.getOutputRows

    // We take the numOutputRows of first child as the input to the aggregate.
    val numOutputChild: Option[Long] = n.children.lift(0).flatMap(_.getOutputRows)

    // A pushed down aggregate can have passthrough rows for which no real aggregation is done.
    // We measure those separately.
    val numPassthrough = n.metrics.get("numPassthroughRows").map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)

    // Only positive task values are summed, and a sum of 0 or a missing metric gives None.
    AggrInOutRows(
      in = numOutputChild,
      out = numOutput,
      passthroughOut = if (numPassthrough > 0) Some(numPassthrough) else None
    )
  }

  def apply(qe: QueryExecution, planWithMetrics: SparkPlanWithMetrics): Option[Seq[AggregatePushdownUsage]] = {
    // Set to true when the final aggregate sits directly on a partial aggregate; the first partial aggregate
    // reached below it is then recorded as the "lastPartial" one and the flag is reset.
    var seenLastPartial: Boolean = false
    // Collected rows for `lastPartialInOut`.
    var lastPartialInOut: Option[AggrInOutRows] = None
    var pushedInOut: Seq[AggrInOutRows] = ArrayBuffer.empty

    // Traverse down the plan to collect all pushed aggregate nodes.
    def collectPushedAggrs(node: SparkPlanWithMetrics): Unit = {
      node.logicalPlan match {
        // Stop recursing when another final aggregate is reached.
        case Some(l: logical.AggregatePart) if l.isFinalAggregate =>

        case Some(l: logical.AggregatePart) if !l.isFinalAggregate =>
          val inOut = getInOut(node)
          // Only the first partial aggregate reached is the "last partial" one; clearing the flag
          // sends every further partial aggregate to pushedAggrs.
          if (seenLastPartial) {
            lastPartialInOut = Option(inOut)
            seenLastPartial = false
          } else {
            // Sometimes there may be several pushed aggregates. Collect them all.
            pushedInOut ++= Option(inOut)
          }

          node.children.foreach(collectPushedAggrs(_))

        // We go through all non-aggregate nodes.
        case _ =>
          node.children.foreach(collectPushedAggrs(_))
      }
    }

    // Nested final aggregates are collected too, each getting its own entry, which is why the
    // recursion stops at them.
    val finalAggregateParts = planWithMetrics.collect {
      case n @ SparkPlanWithMetrics(_, Some(l: logical.AggregatePart), _, _, _, _, _, _, _, _, _)
        if l.isFinalAggregate => n
    }

    val aggregatePushdowns = finalAggregateParts.map { n =>
      // The traversal state is shared, so reset it for each final aggregate; otherwise rows from
      // an earlier final aggregate would carry over.
      lastPartialInOut = None
      pushedInOut = Nil

      n.logicalPlan match {
        case Some(l: logical.AggregatePart)
          if l.isFinalAggregate && l.child.isInstanceOf[logical.AggregatePart] &&
              !l.child.asInstanceOf[logical.AggregatePart].isFinalAggregate =>
          seenLastPartial = true
          collectPushedAggrs(n.children(0))
        case Some(l: logical.AggregatePart)
          if l.isFinalAggregate =>
          seenLastPartial = false
          collectPushedAggrs(n.children(0))
        case _ =>
          assert(false, "Should be a final AggregatePart node:\n" + n)
      }

      val inOut = getInOut(n)
      AggregatePushdownUsage(finalAggr = Option(inOut),
        lastPartialAggr = lastPartialInOut,
        pushedAggrs = Option(pushedInOut))
    }

    // No final aggregates yields None rather than an empty list.
    if (aggregatePushdowns.nonEmpty) Some(aggregatePushdowns) else None
  }
}
