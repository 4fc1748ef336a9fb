/*
 * Checks the JDBC relation providers found by a dialect's short format name. One test writes and
 * reads back a table through the h2 format on an in-memory H2 database. The others check that the
 * dialect providers reject a url option and build the URL themselves from host, port and database,
 * refusing values that would extend it.
 */
package org.apache.spark.sql.execution.datasources.jdbc

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.DatabricksTestSession

/**
 * The JDBC sources named by dialect, as the start's sessions find them by their short names: an
 * in-memory H2 database stands in for the database servers.
 */
class JdbcDialectRelationProviderSuite {

  /**
   * Each test asks getOrCreate for the session, which returns the running one if there is one.
   */
  private def spark: SparkSession = DatabricksTestSession.getOrCreate()

  @Test
  def theSessionWritesAndReadsATableThroughTheH2Source(): Unit = {
    val session = spark
    import session.implicits._
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the write's connection closes, so
    // the read sees the table.
    val options = Map("url" -> "jdbc:h2:mem:jdbc_dialects;DB_CLOSE_DELAY=-1", "dbtable" -> "t")
    Seq((1, "a"), (2, "b")).toDF("id", "s").write.format("h2").options(options).save()
    // Ordered so the comparison does not depend on the order rows come back.
    val rows = session.read.format("h2").options(options).load().orderBy("ID").collect()
    assertEquals(Seq((1, "a"), (2, "b")), rows.map(r => (r.getInt(0), r.getString(1))).toSeq)
  }

  @Test
  def aDialectSourceRefusesAReadyMadeUrl(): Unit = {
    // The postgresql format rejects a url option before any connection is made.
    val e = assertThrows(classOf[IllegalArgumentException], () => spark.read.format("postgresql")
      .option("url", "jdbc:postgresql://h/db").option("dbtable", "t").load())
    assertTrue(e.getMessage.contains("JDBC url is not allowed"), e.getMessage)
  }

  @Test
  def theUrlIsBuiltFromHostPortAndDatabase(): Unit = {
    // Without a port option the provider fills in 5432.
    assertEquals("jdbc:postgresql://h:5432/db", new PostgresqlRelationProvider()
      .checkAndBuildJDBCUrl(Map("host" -> "h", "database" -> "db"))("url"))
    // A given port, 3307 here, is used as it is.
    assertEquals("jdbc:mysql://h:3307/db", new MysqlRelationProvider()
      .checkAndBuildJDBCUrl(Map("host" -> "h", "port" -> "3307", "database" -> "db"))("url"))
    // This provider puts the database after a semicolon as database=db, with 1433 when no port is
    // given.
    assertEquals("jdbc:sqlserver://h:1433;database=db", new SqlServerRelationProvider()
      .checkAndBuildJDBCUrl(Map("host" -> "h", "database" -> "db"))("url"))
  }

  @Test
  def hostAndDatabaseMayNotExtendTheUrl(): Unit = {
    val provider = new MysqlRelationProvider()
    // A semicolon in the host, a query string in the database and a missing host each throw.
    assertThrows(classOf[IllegalArgumentException],
      () => provider.checkAndBuildJDBCUrl(Map("host" -> "h;x")))
    assertThrows(classOf[IllegalArgumentException],
      () => provider.checkAndBuildJDBCUrl(Map("host" -> "h", "database" -> "db?x=1")))
    assertThrows(classOf[IllegalArgumentException],
      () => provider.checkAndBuildJDBCUrl(Map("database" -> "db")))
  }
}
