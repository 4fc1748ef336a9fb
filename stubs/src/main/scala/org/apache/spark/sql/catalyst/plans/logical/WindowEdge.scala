// Stand-in for the private Spark fork, which added `Window.projectList` (the window's output as
// named expressions: the child's attributes, then the window expressions). Callers import
// `org.apache.spark.sql.catalyst.plans.logical.WindowEdge.WindowEdgeOps`.
package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.NamedExpression

object WindowEdge {
  implicit class WindowEdgeOps(window: Window) {
    /** The child's output attributes followed by the window expressions. */
    def projectList: Seq[NamedExpression] = window.child.output ++ window.windowExpressions
  }
}
