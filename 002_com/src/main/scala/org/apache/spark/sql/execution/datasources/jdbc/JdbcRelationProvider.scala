/*
 * Builds JDBC data source relations from host, port and database options instead of a raw url. The
 * abstract provider checks those options, turns them into a url option and passes the result to
 * the standard JDBC provider for reading. When saving, it writes the DataFrame first. Each
 * subclass supplies a scheme and default port. SQL Server puts the database into a url property,
 * and H2 skips the checks.
 */
package org.apache.spark.sql.execution.datasources.jdbc

import org.apache.http.client.utils.URIBuilder
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProviderEdge.saveTableToJDBC
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

abstract class JdbcDialectRelationProvider extends JdbcRelationProvider {
  def urlPrefix(): String

  def defaultPort(): String

  override def createRelation(
    sqlContext: SQLContext,
    parameters: Map[String, String]): BaseRelation = {
    super.createRelation(sqlContext, checkAndBuildJDBCUrl(parameters))
  }

  override def createRelation(
    sqlContext: SQLContext,
    mode: SaveMode,
    parameters: Map[String, String],
    df: DataFrame): BaseRelation = {
    saveTableToJDBC(sqlContext, mode, checkAndBuildJDBCUrl(parameters), df)

    // Rebuilds the same options after the write, so the returned relation uses the same url that
    // was written to.
    super.createRelation(sqlContext, checkAndBuildJDBCUrl(parameters))
  }

  /**
   * Rejects a caller-supplied url, fills in the port, checks each part and adds the built url to
   * the options; a failed check throws IllegalArgumentException.
   */
  def checkAndBuildJDBCUrl(parameters: Map[String, String]): Map[String, String] = {

    require(!parameters.isDefinedAt(JDBCOptions.JDBC_URL),
      "JDBC url is not allowed in " +
        "data source options, please specify host, port, and database name options instead.")

    require(parameters.contains("host"), "Host option needs to be specified.")
    val host = parameters("host")

    // A missing or empty port falls back to the dialect default, for example 5432 for PostgreSQL.
    val port = parameters.get("port") match {
      case None | Some("") =>
        defaultPort()
      case Some(p) => p
    }

    val database = parameters.getOrElse("database", "")
    // Excludes semicolon, colon, question mark, slash and space, so host and database cannot add
    // extra url parts; the empty string matches, so an unset database passes.
    val validHostAndDatabaseRegex = "[^;:?/ ]*"
    require(!host.isEmpty, "Host name cannot be empty.")
    require(host.matches(validHostAndDatabaseRegex), "Host name contains invalid characters.")
    // Digits only; a digit string too large for Int still fails in toInt below.
    require(port.forall(_.isDigit), "Port is not a valid number.")
    require(database.matches(validHostAndDatabaseRegex), "Database name contains invalid characters.")

    val url = new URIBuilder()
      .setScheme(urlPrefix())
      .setHost(host)
      .setPort(port.toInt)
      .setPath(database)
      .build().toString

    parameters + ("url" -> url)
  }
}

class MysqlRelationProvider extends JdbcDialectRelationProvider {
  override def shortName(): String = "mysql"

  override def urlPrefix(): String = "jdbc:mysql"

  override def defaultPort(): String = "3306"
}

class PostgresqlRelationProvider extends JdbcDialectRelationProvider {
  override def shortName(): String = "postgresql"

  override def urlPrefix(): String = "jdbc:postgresql"

  override def defaultPort(): String = "5432"
}

class SqlServerRelationProvider extends JdbcDialectRelationProvider {
  override def shortName(): String = "sqlserver"

  override def urlPrefix(): String = "jdbc:sqlserver"

  override def defaultPort(): String = "1433"

  override def checkAndBuildJDBCUrl(parameters: Map[String, String]): Map[String, String] = {
    require(!parameters.isDefinedAt(JDBCOptions.JDBC_URL),
      "JDBC url is not allowed in " +
        "data source options, please specify host, port, and database name options instead.")
    require(parameters.contains("host"), "Host option needs to be specified.")
    val host = parameters("host")

    val port = parameters.get("port") match {
      case None | Some("") =>
        defaultPort()
      case Some(p) => p
    }

    val validHostAndDatabaseRegex = "[^;:?/ ]*"
    require(!host.isEmpty, "Host name cannot be empty.")
    require(host.matches(validHostAndDatabaseRegex), "Host name contains invalid characters.")
    require(port.forall(_.isDigit), "Port is not a valid number.")

    val url = new URIBuilder()
      .setScheme(urlPrefix())
      .setHost(host)
      .setPort(port.toInt)
      .build().toString

    if (parameters.contains("database")) {
      val database = parameters("database")
      require(database.matches(validHostAndDatabaseRegex), "Database name contains invalid characters.")
      parameters + ("url" -> s"${url};database=${database}")
    } else {
      parameters + ("url" -> url)
    }
  }
}

class H2InMemoryRelationProvider extends JdbcDialectRelationProvider {
  override def shortName(): String = "h2"

  override def urlPrefix(): String = "jdbc:h2:mem"

  override def defaultPort(): String = "9092"

  /**
   * Options pass through unchanged, so no host, port or database check applies and any url option
   * is kept.
   */
  override def checkAndBuildJDBCUrl(parameters: Map[String, String]): Map[String, String] = {
    parameters
  }
}
