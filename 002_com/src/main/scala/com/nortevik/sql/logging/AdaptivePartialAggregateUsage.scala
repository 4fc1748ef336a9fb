/*
 * Summarises how grouped hash aggregation behaved in an executed query plan, as
 * JSON-deserialisable row counts. The apply method walks every node of the metrics-annotated plan.
 * It splits grouped HashAggregateExec nodes into final and partial stages and adds up their node
 * and row counts. It also flags state-store save or restore nodes as streaming. A report is
 * returned only when some counted row total is positive.
 */
package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._
import org.apache.spark.sql.execution.streaming.{StateStoreRestoreExec, StateStoreSaveExec}

/**
 * Each contentAs tells Jackson the boxed type inside the Option, because erasure hides the element
 * type.
 */
case class AdaptivePartialAggregateUsage(
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    partialAggrs: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    finalAggrs: Option[Int],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    partialInputRows: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    adaptivePassthroughRows: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    partialOutputRows: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    finalInputRows: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    finalOutputRows: Option[Long],
    @JsonDeserialize(contentAs = classOf[java.lang.Boolean])
    hasStreaming: Option[Boolean]
)

object AdaptivePartialAggregateUsage {
  /**
   * compute adaptive aggregate usage for a given query execution
   * @param planWithMetrics the root node that includes execution metrics on the nodes
   */
  def apply(qe: QueryExecution, planWithMetrics: SparkPlanWithMetrics): Option[AdaptivePartialAggregateUsage] = {
    var streaming = false
    var partialAggrs = 0
    var finalAggrs = 0

    var adaptivePassthroughRows = 0L
    var partialInputRows = 0L
    var partialOutputRows = 0L
    var finalInputRows = 0L
    var finalOutputRows = 0L

    // The totals are plain sums, so the order in which nodes are visited does not change the
    // result.
    planWithMetrics.foreach { case node =>
      val handled = node.physicalPlan match {
        // Aggregates without grouping keys fall to the default case, so they count as neither
        // partial nor final.
        case Some(hash: HashAggregateExec) if hash.groupingExpressions.nonEmpty =>
          val isFinal = hash.isFinalAggregate
          // Input rows are the output rows of the first child, or 0 when the node has no child or
          // no metric.
          val numInputRows = node.children.headOption.flatMap(_.getOutputRows).getOrElse(0L)
          // Only positive task values are summed, so task values 5, -1 and 3 give 8.
          val numPassthroughRows = node.metrics.get("numPassthroughRows").map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
          val numOutputRows = node.getOutputRows.getOrElse(0L)
          adaptivePassthroughRows += numPassthroughRows
          if (isFinal) {
            finalInputRows += numInputRows
            finalOutputRows += numOutputRows
            finalAggrs += 1
          } else {
            partialInputRows += numInputRows
            partialOutputRows += numOutputRows
            partialAggrs += 1
          }
          true
        case _ =>
          false
      }

      // Grouped hash aggregates are never checked for streaming.
      if (!handled) {
        node.physicalPlan match {
          case Some(agg: StateStoreSaveExec) =>
            streaming = true
          case Some(agg: StateStoreRestoreExec) =>
            streaming = true
          case _ =>
        }
      }
    }

    // Aggregates with zero rows in every counted total give None, even when partialAggrs or
    // finalAggrs is above zero.
    if (adaptivePassthroughRows > 0 || partialOutputRows > 0 || finalOutputRows > 0) {
      Some(
        AdaptivePartialAggregateUsage(
          partialAggrs = Some(partialAggrs),
          finalAggrs = Some(finalAggrs),
          partialInputRows = Some(partialInputRows),
          adaptivePassthroughRows = Some(adaptivePassthroughRows),
          partialOutputRows = Some(partialOutputRows),
          finalInputRows = Some(finalInputRows),
          finalOutputRows = Some(finalOutputRows),
          hasStreaming = Some(streaming)
        )
      )
    } else {
      None
    }
  }
}
