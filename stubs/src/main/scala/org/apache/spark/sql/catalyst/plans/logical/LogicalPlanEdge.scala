// Stands in for members that the private Spark fork added to LogicalPlan: the cache id that a
// remote client keeps for a plan it sent (getCacheId / setCacheId).
package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.trees.TreeNodeTag

object LogicalPlanEdge {
  val CACHE_ID_TAG: TreeNodeTag[Long] = TreeNodeTag[Long]("cacheId")

  implicit class LogicalPlanEdgeOps(plan: LogicalPlan) {
    def getCacheId: Option[Long] = plan.getTagValue(CACHE_ID_TAG)

    /** Sets (or, for None, clears) the cache id and returns the same plan. */
    def setCacheId(cacheId: Option[Long]): LogicalPlan = {
      cacheId match {
        case Some(id) => plan.setTagValue(CACHE_ID_TAG, id)
        case None => plan.unsetTagValue(CACHE_ID_TAG)
      }
      plan
    }
  }

  implicit class AggregateEdgeOps(aggregate: Aggregate) {
    /** Whether the aggregate only groups: none of its expressions holds an aggregate function. */
    def hasNoAggregateFunctions: Boolean = !aggregate.aggregateExpressions.exists(_.exists(
      _.isInstanceOf[org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression]))
  }
}
