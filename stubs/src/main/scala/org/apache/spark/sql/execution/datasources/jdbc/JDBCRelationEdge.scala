// Stand-in for the private Spark fork, which made JDBCRelation public. Stock Spark 3.4 keeps it
// private[sql]; the alias lets callers outside Spark's packages name it, as
// `import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelation`. The fork's
// `getJdbcDialect` member comes with `JDBCRelationEdgeOps`. `LimitedJDBCRelation` stands in for the
// fork's LIMIT pushed into a DSv1 JDBC relation: stock 3.4 builds a limit clause only for DSv2
// scans.
package org.apache.spark.sql.execution.datasources.jdbc

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

object JDBCRelationEdge {
  type JDBCRelation = org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation

  implicit class JDBCRelationEdgeOps(relation: JDBCRelation) {
    /** The dialect of the relation's database, chosen by its URL. */
    def getJdbcDialect(): JdbcDialect = JdbcDialects.get(relation.jdbcOptions.url)
  }

  /**
   * The same JDBC relation, whose scans ask the database for at most `limit` rows per partition
   * with the dialect's limit clause. It is a JDBCRelation, so what matches JDBC relations still
   * finds it; it equals only a relation with the same limit.
   */
  class LimitedJDBCRelation(relation: JDBCRelation, val limit: Int)
    extends JDBCRelation(relation.schema, relation.parts, relation.jdbcOptions)(
      relation.sparkSession) {

    override def buildScan(requiredColumns: Array[String], filters: Array[Filter]): RDD[Row] = {
      // As the stock scan: filters are pushed only when the options allow it.
      val predicates = if (jdbcOptions.pushDownPredicate) {
        filters.map(_.toV2)
      } else {
        Array.empty[Predicate]
      }
      buildScan(requiredColumns, StructType(requiredColumns.map(schema(_))), predicates, None,
        None, limit, Array.empty[String], 0)
    }

    override def canEqual(other: Any): Boolean = other.isInstanceOf[LimitedJDBCRelation]

    override def equals(other: Any): Boolean = other match {
      case that: LimitedJDBCRelation => that.limit == limit && super.equals(that)
      case _ => false
    }

    override def hashCode(): Int = 31 * super.hashCode() + limit

    override def toString: String = s"${super.toString} [limit=$limit]"
  }
}
