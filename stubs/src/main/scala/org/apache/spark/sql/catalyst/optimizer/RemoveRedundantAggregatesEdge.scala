// Stand-in for the private Spark fork's RemoveRedundantAggregates class, built with a Boolean flag.
// Stock Spark 3.4 holds an object of that name with no flag, so this rule removes redundant
// aggregates as the stock object does, whatever the flag. Callers import
// `org.apache.spark.sql.catalyst.optimizer.{RemoveRedundantAggregatesEdge =>
// RemoveRedundantAggregates}`.
package org.apache.spark.sql.catalyst.optimizer

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

case class RemoveRedundantAggregatesEdge(flag: Boolean) extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = RemoveRedundantAggregates(plan)
}
