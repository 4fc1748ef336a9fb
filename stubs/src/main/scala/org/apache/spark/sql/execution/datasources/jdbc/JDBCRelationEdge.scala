// Stand-in for the private Spark fork, which made JDBCRelation public. Stock Spark 3.4 keeps it
// private[sql]; the alias lets callers outside Spark's packages name it, as
// `import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelation`. The fork's
// `getJdbcDialect` member comes with `JDBCRelationEdgeOps`.
package org.apache.spark.sql.execution.datasources.jdbc

import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}

object JDBCRelationEdge {
  type JDBCRelation = org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation

  implicit class JDBCRelationEdgeOps(relation: JDBCRelation) {
    /** The dialect of the relation's database, chosen by its URL. */
    def getJdbcDialect(): JdbcDialect = JdbcDialects.get(relation.jdbcOptions.url)
  }
}
