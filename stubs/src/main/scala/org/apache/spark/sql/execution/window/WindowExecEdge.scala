// Stand-in for the private Spark fork, which added `WindowExec.projectList` (the operator's output
// as named expressions: the child's columns, then the window expressions) and a row limit to
// WindowExec (None here: no stock window operator is limited). Callers import
// `org.apache.spark.sql.execution.window.WindowExecEdge._`.
package org.apache.spark.sql.execution.window

import org.apache.spark.sql.catalyst.expressions.NamedExpression

object WindowExecEdge {
  implicit class WindowExecEdgeOps(window: WindowExec) {
    def projectList: Seq[NamedExpression] = window.child.output ++ window.windowExpression

    /** The number of rows per partition the operator stops after; stock operators have none. */
    def limit: Option[Int] = None
  }
}
