// Stand-in for the private Spark fork's `LogicalPlanStats.setVisitor`, which sets the visitor that
// estimates every plan's statistics. Stock Spark 3.4 has no LogicalPlanStats object and always
// estimates with its own visitors, so the visitor set here is kept but not consulted by
// `LogicalPlan.stats`. Callers import
// `org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{LogicalPlanStatsEdge =>
// LogicalPlanStats}`.
package org.apache.spark.sql.catalyst.plans.logical.statsEstimation

import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlanVisitor, Statistics}

object LogicalPlanStatsEdge {
  @volatile private var statsVisitor: Option[LogicalPlanVisitor[Statistics]] = None

  /** Sets the visitor that estimates plan statistics, for every plan in the JVM. */
  def setVisitor(visitor: LogicalPlanVisitor[Statistics]): Unit = {
    statsVisitor = Some(visitor)
  }

  /** The visitor last set, if any. */
  def visitor: Option[LogicalPlanVisitor[Statistics]] = statsVisitor
}
