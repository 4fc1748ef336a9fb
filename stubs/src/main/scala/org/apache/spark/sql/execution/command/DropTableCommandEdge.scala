// Stand-in for the private Spark fork's `DropTableCommand.materialized` field, set when the
// command drops a materialized view. Stock Spark builds DropTableCommand only for tables and plain
// views, so it is false here. Callers import
// `org.apache.spark.sql.execution.command.DropTableCommandEdge.DropTableCommandEdgeOps`.
package org.apache.spark.sql.execution.command

object DropTableCommandEdge {
  implicit class DropTableCommandEdgeOps(command: DropTableCommand) {
    /** Whether the command drops a materialized view. */
    def materialized: Boolean = false
  }
}
