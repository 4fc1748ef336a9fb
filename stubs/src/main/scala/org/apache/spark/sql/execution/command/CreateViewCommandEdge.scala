// Stand-in for the private Spark fork's CreateViewCommand.materialized, which marks the command
// that creates a materialized view. Stock Spark 3.4 creates no materialized views with it, so it
// is false. Callers import `org.apache.spark.sql.execution.command.CreateViewCommandEdge._`.
package org.apache.spark.sql.execution.command

object CreateViewCommandEdge {
  implicit class CreateViewCommandEdgeOps(command: CreateViewCommand) {
    def materialized: Boolean = false
  }
}
