// Stand-in for the private Spark fork's `CreateDatabaseCommand.catalogName` field, the catalog that
// the statement names for the new schema. Stock Spark's command carries no catalog part (its name
// is the schema's alone, created in the current catalog), so it is None here. Callers import
// `org.apache.spark.sql.execution.command.CreateDatabaseCommandEdge.CreateDatabaseCommandEdgeOps`.
package org.apache.spark.sql.execution.command

object CreateDatabaseCommandEdge {
  implicit class CreateDatabaseCommandEdgeOps(command: CreateDatabaseCommand) {
    /** The catalog the statement names, if any. */
    def catalogName: Option[String] = None
  }
}
