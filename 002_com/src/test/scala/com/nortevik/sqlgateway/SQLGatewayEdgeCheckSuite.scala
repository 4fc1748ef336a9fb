package com.nortevik.sqlgateway

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.{DatabricksStaticSQLConf, DatabricksTestSession}
import com.nortevik.sql.acl.{CheckPermissions, TrustedFunctions, TrustedPlan}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The checks of a session of the runtime that runs as a SQL gateway: the data sources outside the
 * whitelist, non-Delta writes, and untrusted UDFs and reflection are refused; other SQL passes.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SQLGatewayEdgeCheckSuite {

  private var spark: SparkSession = _
  private var dir: File = _

  /** A new session of the runtime's context with the gateway settings `settings`. */
  private def gatewaySession(settings: (String, String)*): SparkSession = {
    val session = DatabricksTestSession.getOrCreate().newSession()
    settings.foreach { case (k, v) => session.sessionState.conf.setConfString(k, v) }
    session
  }

  @BeforeAll
  def start(): Unit = {
    spark = gatewaySession(
      DatabricksStaticSQLConf.SQLGATEWAY_ENABLED.key -> "true",
      DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_UDFS.key -> "true",
      DatabricksStaticSQLConf.SQLGATEWAY_ALLOW_DELTA_WRITE_ONLY.key -> "true",
      DatabricksStaticSQLConf.SQLGATEWAY_DATA_SOURCES_WHITELIST.key -> "Delta,parquet")
    dir = Files.createTempDirectory("sqlgateway").toFile
    // The files are written outside the gateway, whose checks would refuse the writes.
    val writer = gatewaySession()
    writer.range(3).write.parquet(path("p"))
    writer.range(3).write.json(path("j"))
  }

  private def path(name: String): String = new File(dir, name).getPath

  /** Runs the checks of the session on the analyzed plan of `sql`. */
  private def check(session: SparkSession, sql: String): Unit = {
    val plan = session.sql(sql).queryExecution.analyzed
    SQLGatewayEdgeCheck.getChecks(session).foreach(_(plan))
  }

  private def refusal(session: SparkSession, sql: String): AnalysisException =
    assertThrows(classOf[AnalysisException], () => check(session, sql))

  /**
   * Runs the checks of the session on the plan of the file read `sql` analyzed outside the
   * gateway: a JSON read infers its schema by a text read, which the gateway session's own
   * analysis refuses first.
   */
  private def readRefusal(session: SparkSession, sql: String): AnalysisException = {
    val plan = gatewaySession().sql(sql).queryExecution.analyzed
    assertThrows(classOf[AnalysisException],
      () => SQLGatewayEdgeCheck.getChecks(session).foreach(_(plan)))
  }

  @Test
  def gatewaySessionRunsItsChecksOnSql(): Unit = {
    val checks = SQLGatewayEdgeCheck.getChecks(spark).map(_.getClass.getSimpleName)
    assertEquals(Seq("SQLGatewayUdfCheck", "SQLGatewayWriteFormatCheck",
      "SQLGatewayDataSourceCheck", "SQLGatewaySetFilteringValidationCheck"), checks)
    check(spark, s"SELECT id FROM parquet.`${path("p")}` WHERE id > 0")
    assertTrue(SQLGatewayEdgeCheck.getChecks(gatewaySession()).isEmpty)
  }

  @Test
  def dataSourcesOutsideTheWhitelistAreRefused(): Unit = {
    val e = readRefusal(spark, s"SELECT * FROM json.`${path("j")}`")
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0217", e.getErrorClass)
    assertTrue(e.getMessage.contains("Delta, parquet"), e.getMessage)
    val inSession = refusal(spark, s"SELECT * FROM json.`${path("j")}`")
    assertTrue(inSession.getMessage.contains("Delta, parquet"), inSession.getMessage)
    // A source in a subquery is checked as well.
    readRefusal(spark, s"SELECT * FROM parquet.`${path("p")}` " +
      s"WHERE id IN (SELECT id FROM json.`${path("j")}`)")
    // Remote sources join the whitelist only when they are allowed.
    val remote = Seq(
      DatabricksStaticSQLConf.SQLGATEWAY_ENABLED.key -> "true",
      DatabricksStaticSQLConf.SQLGATEWAY_DATA_SOURCES_WHITELIST.key -> "delta",
      DatabricksStaticSQLConf.SQLGATEWAY_REMOTE_DATA_SOURCES_ALLOWLIST.key -> "json")
    readRefusal(gatewaySession(remote: _*), s"SELECT * FROM json.`${path("j")}`")
    check(gatewaySession(remote :+
      (DatabricksStaticSQLConf.SQLGATEWAY_ALLOW_REMOTE_DATA_SOURCES.key -> "true"): _*),
      s"SELECT * FROM json.`${path("j")}`")
  }

  @Test
  def onlyDeltaWritesPass(): Unit = {
    val check = new SQLGatewayWriteFormatCheck(allowRemoteDataSources = false)
    def insert(format: String): LogicalPlan = spark.sessionState.analyzer.execute(
      spark.sessionState.sqlParser.parsePlan(
        s"INSERT OVERWRITE DIRECTORY '${path(format + "-out")}' USING $format SELECT 1"))
    val e = assertThrows(classOf[AnalysisException], () => check(insert("json")))
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0121", e.getErrorClass)
    assertTrue(e.getMessage.contains("InsertIntoDataSourceDirCommand"), e.getMessage)
    // A directory insert passes only as Parquet.
    check(insert("parquet"))
    SQLGatewayWriteFormatCheck.skipDeltaWriteCheck(check(insert("json")))
    assertThrows(classOf[AnalysisException], () => check(insert("json")))
  }

  @Test
  def untrustedUdfsAndReflectionAreRefused(): Unit = {
    spark.udf.register("plusOne", (x: Int) => x + 1)
    val e = refusal(spark, "SELECT plusOne(1)")
    assertEquals("NOT_SUPPORTED_WITH_DB_SQL", e.getErrorClass)
    assertTrue(e.getMessage.contains("ScalaUDF") && e.getMessage.contains("warehouse"),
      e.getMessage)
    assertTrue(refusal(spark, "SELECT 1 WHERE 2 IN (SELECT plusOne(1))")
      .getMessage.contains("ScalaUDF"))
    assertTrue(refusal(spark, "SELECT reflect('java.lang.Math', 'abs', -1)")
      .getMessage.contains("REFLECTION"))
    check(spark, "SELECT abs(-1)")
    // Trusted UDFs, and any UDF in a trusted context, pass.
    spark.udf.register("trustedPlusOne", TrustedFunctions.trustedUdf((x: Int) => x + 1))
    check(spark, "SELECT trustedPlusOne(1)")
    CheckPermissions.trusted(check(spark, "SELECT plusOne(1)"))
    // Nor is a UDF under a TrustedPlan checked.
    new SQLGatewayUdfCheck(renameEndpointToWarehouse = true)(
      TrustedPlan(CheckPermissions.trusted(spark.sql("SELECT plusOne(1)").queryExecution.analyzed)))
  }
}
