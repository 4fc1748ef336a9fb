// Stand-in for the private Spark fork, which made the built-in JDBC dialects public. Stock Spark
// 3.4 keeps MySQLDialect, PostgresDialect and MsSqlServerDialect private to their package; these
// values let callers outside it match a dialect, as
// `import org.apache.spark.sql.jdbc.JdbcDialectEdge.{MsSqlServerDialect, MySQLDialect}`.
package org.apache.spark.sql.jdbc

object JdbcDialectEdge {
  val MySQLDialect: JdbcDialect = org.apache.spark.sql.jdbc.MySQLDialect
  val PostgresDialect: JdbcDialect = org.apache.spark.sql.jdbc.PostgresDialect
  val MsSqlServerDialect: JdbcDialect = org.apache.spark.sql.jdbc.MsSqlServerDialect
}
