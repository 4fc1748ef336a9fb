package com.nortevik.sql.transaction.tahoe.perf

import com.nortevik.sql.transaction.tahoe.sources.DeltaSource
import org.apache.spark.sql.catalyst.analysis.EliminateSubqueryAliases
import org.apache.spark.sql.catalyst.planning.PhysicalOperation
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.streaming.StreamingExecutionRelation

/**
 * A rule that will push filters eagerly into a streaming query.
 */
object DeltaFilterPushdown extends Rule[LogicalPlan] {
  // A read of the table by name has its alias between the filters and the relation.
  def apply(plan: LogicalPlan): LogicalPlan = EliminateSubqueryAliases(plan).transform {
    case node @ PhysicalOperation(_, filters, streamingRelation: StreamingExecutionRelation)
      // Only rewrites when the Delta source has no filters yet, so running the rule again leaves
      // an already pushed plan unchanged.
      if streamingRelation.source
        .isInstanceOf[DeltaSource] && streamingRelation.source
        .asInstanceOf[DeltaSource]
        .filters
        .isEmpty =>
      // The projects and filters above the relation are kept, so rows are still filtered after the
      // source.
      node.transform {
        case r: StreamingExecutionRelation if r.source.isInstanceOf[DeltaSource] =>
          val source = r.source.asInstanceOf[DeltaSource]
          // The relation's copy needs the session in a second argument list.
          r.copy(source = source.copy(filters = filters))(source.spark)
      }
  }
}
