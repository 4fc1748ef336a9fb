// Stand-in for the private Spark fork's AdaptiveExecutionContext.ID_TAG: the tag that gives each
// node of a physical plan an identifier that stays the same while adaptive execution replans it.
// Callers import `org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge.ID_TAG`.
package org.apache.spark.sql.execution.adaptive

import org.apache.spark.sql.catalyst.trees.TreeNodeTag

object AdaptiveExecutionContextEdge {
  val ID_TAG: TreeNodeTag[Int] = TreeNodeTag[Int]("planNodeId")
}
