// Stand-in for the private Spark fork, which gave TableIdentifier and FunctionIdentifier a
// `schema` member beside `database` (the schema of three-part names). Stock Spark 3.4 lacks it;
// callers import `org.apache.spark.sql.catalyst.TableIdentifierEdge._`.
package org.apache.spark.sql.catalyst

object TableIdentifierEdge {
  implicit class TableIdentifierEdgeOps(ident: TableIdentifier) {
    /** The schema of the table: the same part as `database`. */
    def schema: Option[String] = ident.database
  }

  implicit class FunctionIdentifierEdgeOps(ident: FunctionIdentifier) {
    /** The schema of the function: the same part as `database`. */
    def schema: Option[String] = ident.database
  }

  implicit class TableIdentifierSameEdgeOps(ident: TableIdentifier) {
    /**
     * Whether both name the same table: the same table name and, when both give one, the same
     * database, ignoring case.
     */
    def sameIdentifier(other: TableIdentifier): Boolean =
      ident.table.equalsIgnoreCase(other.table) &&
        ident.database.forall(db => other.database.forall(_.equalsIgnoreCase(db)))
  }
}
