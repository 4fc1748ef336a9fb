// Stand-in for the private Spark fork, which made JDBCRelation public. Stock Spark 3.4 keeps it
// private[sql]; the alias lets callers outside Spark's packages name it, as
// `import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelation`.
package org.apache.spark.sql.execution.datasources.jdbc

object JDBCRelationEdge {
  type JDBCRelation = org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation
}
