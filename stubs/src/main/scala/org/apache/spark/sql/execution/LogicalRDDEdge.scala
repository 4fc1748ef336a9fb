// Stands in for the tags that the private Spark fork added to the LogicalRDD companion: the
// statistics and constraints a LogicalRDD was built with, kept on the node.
package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.expressions.ExpressionSet
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.trees.TreeNodeTag

object LogicalRDDEdge {
  val PLAN_STATISTICS: TreeNodeTag[Statistics] = TreeNodeTag[Statistics]("planStatistics")

  val PLAN_CONSTRAINTS: TreeNodeTag[ExpressionSet] = TreeNodeTag[ExpressionSet]("planConstraints")
}
