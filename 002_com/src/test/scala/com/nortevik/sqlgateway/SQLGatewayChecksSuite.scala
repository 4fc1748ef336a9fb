/*
 * Tests each SQL gateway check on its own, using a plain local session. Statements are parsed and
 * analyzed, and the check is called directly on the analyzed plan. A refused statement must throw
 * an exception whose message carries NOT_SUPPORTED_WITH_DB_SQL, while an unrelated statement must
 * return normally. The parquet table t is created once before all tests and dropped after them, so
 * the statements have a table to name.
 */
package com.nortevik.sqlgateway

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The SQL warehouse checks refuse caching, file and jar resources, LOAD DATA, CREATE FUNCTION and
 * global temporary views with NOT_SUPPORTED_WITH_DB_SQL; other statements pass. Stock Spark's
 * error classes do not hold that one, so only the error class in the message is asserted.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SQLGatewayChecksSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").appName("SQLGatewayChecksSuite")
      .config("spark.ui.enabled", "false").getOrCreate()
    spark.sql("CREATE TABLE t (a INT) USING parquet")
  }

  @AfterAll
  def stop(): Unit = {
    spark.sql("DROP TABLE IF EXISTS t")
    spark.stop()
  }

  private def analyzed(sql: String): LogicalPlan =
    // Parsing plus analysis only, with no Dataset built, so commands such as CACHE TABLE or ADD
    // JAR become plans the check can inspect but are never run.
    spark.sessionState.analyzer.execute(spark.sessionState.sqlParser.parsePlan(sql))

  /** The message of the error that the check raises for the statement. */
  private def refusal(check: LogicalPlan => Unit, sql: String): String = {
    val plan = analyzed(sql)
    // Accepts any Exception type and returns the caught one so its message can be searched; the
    // test fails if the check returns normally.
    assertThrows(classOf[Exception], () => check(plan)).getMessage
  }

  @Test
  def cachingIsRefused(): Unit = {
    val check = new SQLGatewayCacheCheck(renameEndpointToWarehouse = true)
    for (sql <- Seq("CACHE TABLE t", "UNCACHE TABLE t", "CLEAR CACHE")) {
      assertTrue(refusal(check, sql).contains("NOT_SUPPORTED_WITH_DB_SQL"), sql)
    }
    // The passing case: a plain query must go through the same check without throwing.
    check(analyzed("SELECT * FROM t"))
  }

  @Test
  def resourcesAreRefused(): Unit = {
    // Only the error class is asserted, so the result holds whether renameEndpointToWarehouse is
    // false, as here, or true, as in the other tests.
    val check = new SQLGatewayFileCheck(renameEndpointToWarehouse = false)
    for (sql <- Seq("ADD JAR /x.jar", "LIST JARS", "ADD FILE /x", "ADD ARCHIVE /x.zip",
        "LIST FILES")) {
      assertTrue(refusal(check, sql).contains("NOT_SUPPORTED_WITH_DB_SQL"), sql)
    }
    check(analyzed("SHOW TABLES"))
  }

  @Test
  def loadDataIsRefused(): Unit = {
    val check = new SQLGatewayLoadDataCheck(renameEndpointToWarehouse = true)
    assertTrue(refusal(check, "LOAD DATA INPATH '/x' INTO TABLE t")
      .contains("NOT_SUPPORTED_WITH_DB_SQL"))
  }

  @Test
  def createFunctionIsRefused(): Unit = {
    val check = new SQLGatewayCreateFunctionCheck(renameEndpointToWarehouse = true)
    assertTrue(refusal(check, "CREATE FUNCTION f AS 'x.Y'").contains("NOT_SUPPORTED_WITH_DB_SQL"))
  }

  @Test
  def onlyGlobalTemporaryViewsAreRefused(): Unit = {
    val check = new SQLGatewayGlobalTempViewCheck(renameEndpointToWarehouse = true)
    assertTrue(refusal(check, "CREATE GLOBAL TEMP VIEW v AS SELECT 1")
      .contains("NOT_SUPPORTED_WITH_DB_SQL"))
    assertTrue(refusal(check, "CREATE GLOBAL TEMPORARY VIEW v USING parquet OPTIONS (path '/x')")
      .contains("NOT_SUPPORTED_WITH_DB_SQL"))
    // A session-local temporary view, unlike a global one, must pass the same check.
    check(analyzed("CREATE TEMP VIEW v AS SELECT 1"))
  }
}
