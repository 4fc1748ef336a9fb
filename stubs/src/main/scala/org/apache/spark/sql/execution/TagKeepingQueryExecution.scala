// Stand-in for the private Spark fork's planning, which keeps the tree-node tags of the optimized
// plan on the copy of it that it plans. Stock Spark 3.4 plans a clone of the optimized plan, and
// a clone carries no tags, so the tags that the runtime sets on the relations of a query's plan
// (the ordered scan and the disk cache bypass of OPTIMIZE) would not reach the logical links of
// its scans. The sessions' state builder (DatabricksSessionStateBuilder) makes its query
// executions of this class.
package org.apache.spark.sql.execution

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/** A query execution whose planned copy of the optimized plan keeps the plan's tags. */
class TagKeepingQueryExecution(
    sparkSession: SparkSession,
    logical: LogicalPlan,
    mode: CommandExecutionMode.Value)
  extends QueryExecution(sparkSession, logical, mode = mode) {

  override lazy val sparkPlan: SparkPlan = {
    val plan = optimizedPlan
    executePhase(QueryPlanningTracker.PLANNING) {
      val copy = plan.clone()
      TagKeepingQueryExecution.copyTags(plan, copy)
      QueryExecution.createSparkPlan(sparkSession, planner, copy)
    }
  }
}

object TagKeepingQueryExecution {

  /** Copies the tags of each node of `from` onto the node of `to` in the same place. */
  private def copyTags(from: LogicalPlan, to: LogicalPlan): Unit = {
    to.copyTagsFrom(from)
    from.children.zip(to.children).foreach { case (f, t) => copyTags(f, t) }
  }
}
