/*
 * Maps a JDBC relation, or a relation provider with its options, to one of four labels: mysql,
 * postgresql, sqlserver or other_jdbc. The relation overload matches on the relation's dialect,
 * while the provider overload checks known provider classes before consulting the url option.
 */
package com.nortevik.sql.logging

import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.{JDBCRelation, JDBCRelationEdgeOps}
import org.apache.spark.sql.execution.datasources.jdbc.{MysqlRelationProvider, PostgresqlRelationProvider, SqlServerRelationProvider}
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.jdbc.JdbcDialectEdge.{MsSqlServerDialect, MySQLDialect, PostgresDialect}

object JdbcDataSourceUsageUtils {
  val MYSQL_NAME = "mysql"
  val POSTGRESQL_NAME = "postgresql"
  val SQLSERVER_NAME = "sqlserver"
  val OTHER_JDBC_NAME = "other_jdbc"

  def getJDBCDialect(r: JDBCRelation): String = {
    r.getJdbcDialect match {
      case MySQLDialect => MYSQL_NAME
      case PostgresDialect => POSTGRESQL_NAME
      case MsSqlServerDialect => SQLSERVER_NAME
      case _ => OTHER_JDBC_NAME
    }
  }

  /**
   * Provider subclasses take precedence, so a MysqlRelationProvider yields "mysql" whatever its
   * url names.
   */
  def getJDBCDialect(dataSource: JdbcRelationProvider, parameters: Map[String, String]): String =
    dataSource match {
      case _: MysqlRelationProvider => "mysql"
      case _: PostgresqlRelationProvider => "postgresql"
      case _: SqlServerRelationProvider => "sqlserver"
      case _ =>
        // Generic JDBC source: resolve the dialect from the connection URL
        val dialect = JdbcDialects.get(parameters.getOrElse("url", ""))
        dialect match {
          case MySQLDialect => MYSQL_NAME
          case PostgresDialect => POSTGRESQL_NAME
          case MsSqlServerDialect => SQLSERVER_NAME
          case _ => OTHER_JDBC_NAME
        }
  }
}
