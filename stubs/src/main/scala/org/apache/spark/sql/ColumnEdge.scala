// Stand-in for the private Spark fork, which made Column.named public. Stock Spark 3.4 keeps it
// private[sql]; callers import `org.apache.spark.sql.ColumnEdge._`.
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.expressions.NamedExpression

object ColumnEdge {
  implicit class ColumnEdgeOps(column: Column) {
    /** The column's expression as a named expression, aliased by its SQL text when unnamed. */
    def named: NamedExpression = column.named
  }
}
