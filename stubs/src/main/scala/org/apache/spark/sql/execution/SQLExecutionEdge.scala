// Stand-in for the private Spark fork's `SQLExecution.EXECUTION_ID_PARENT`, the local property
// naming the execution that a nested execution runs under. Stock Spark 3.4 sets no such property,
// so no execution counts as nested. Callers import
// `org.apache.spark.sql.execution.SQLExecutionEdge.SQLExecutionObjectEdgeOps`.
package org.apache.spark.sql.execution

object SQLExecutionEdge {
  implicit class SQLExecutionObjectEdgeOps(obj: SQLExecution.type) {
    def EXECUTION_ID_PARENT: String = "spark.sql.execution.parent.id"
  }
}
