// Stand-in for the private Spark fork, which added isFinalAggregate and collectPartialAggNodes to
// the aggregate operators, and a row limit to HashAggregateExec (None here: no stock aggregate is
// limited).
// Stock Spark 3.4 lacks it; callers import
// `org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._`.
package org.apache.spark.sql.execution.aggregate

import org.apache.spark.sql.catalyst.expressions.aggregate.{Complete, Final}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.QueryStageExec

object BaseAggregateExecEdge {
  implicit class BaseAggregateExecEdgeOps(agg: BaseAggregateExec) {
    /**
     * Whether the operator gives the final results of the aggregation: all its aggregate functions
     * run in Final or Complete mode. Without aggregate functions, the operator that needs its input
     * clustered by the grouping keys is the final one; the partial one needs no distribution.
     */
    def isFinalAggregate: Boolean = {
      if (agg.aggregateExpressions.nonEmpty) {
        agg.aggregateExpressions.forall(e => e.mode == Final || e.mode == Complete)
      } else {
        agg.requiredChildDistributionExpressions.isDefined
      }
    }

    /**
     * The nodes that may compute this aggregate's partial aggregation: the single-child chain
     * below it (exchanges, the plans of query stages, transitions and the aggregates of other
     * engines), down to and including the first stock aggregate or the first node with no or
     * several children.
     */
    def collectPartialAggNodes: Seq[SparkPlan] = {
      Iterator.iterate(Option(agg.child)) {
        case Some(_: BaseAggregateExec) => None
        case Some(q: QueryStageExec) => Some(q.plan)
        case Some(p) if p.children.size == 1 => Some(p.children.head)
        case _ => None
      }.takeWhile(_.isDefined).map(_.get).toList
    }
  }

  implicit class HashAggregateExecEdgeOps(agg: HashAggregateExec) {
    /** The number of rows the aggregate stops after; stock aggregates have none. */
    def limit: Option[Int] = None
  }

  // The fork gave SortAggregateExec the same row limit.
  implicit class SortAggregateExecEdgeOps(agg: SortAggregateExec) {
    /** The number of rows the aggregate stops after; stock aggregates have none. */
    def limit: Option[Int] = None
  }
}
