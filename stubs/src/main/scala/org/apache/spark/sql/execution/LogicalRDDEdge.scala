// Stands in for the tags that the private Spark fork added to the LogicalRDD companion: the
// statistics and constraints a LogicalRDD was built with, and the analyzed plan it was made from,
// kept on the node.
package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.expressions.ExpressionSet
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Statistics}
import org.apache.spark.sql.catalyst.trees.TreeNodeTag

object LogicalRDDEdge {
  val PLAN_STATISTICS: TreeNodeTag[Statistics] = TreeNodeTag[Statistics]("planStatistics")

  val PLAN_CONSTRAINTS: TreeNodeTag[ExpressionSet] = TreeNodeTag[ExpressionSet]("planConstraints")

  /** The analyzed plan that a LogicalRDD was made from, when it was made from a query. */
  val ORIGIN_ANALYZED_PLAN: TreeNodeTag[LogicalPlan] =
    TreeNodeTag[LogicalPlan]("originAnalyzedPlan")

  /** The fork's tags as members of the LogicalRDD companion. */
  implicit class LogicalRDDObjectEdgeOps(obj: LogicalRDD.type) {
    def ORIGIN_ANALYZED_PLAN: TreeNodeTag[LogicalPlan] = LogicalRDDEdge.ORIGIN_ANALYZED_PLAN
  }
}
