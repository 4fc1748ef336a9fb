/*
 * Checks what the session state and shared state of the test session are made of: its parser,
 * catalog, catalog manager, optimizer batches and planner rules, and also its persistent
 * functions, configs, client-mode catalog and scheduler stats. Each test takes the session from
 * DatabricksTestSession.getOrCreate. Several checks compare class names as strings or call members
 * by reflection, since those classes are reached only by name here. Tables, functions and confs a
 * test creates are removed in finally blocks, so the next test that gets the same session starts
 * clean.
 */
package com.nortevik.sql

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.service.{FakeSparkClient, SparkClientManager}
import com.nortevik.sql.managedcatalog.UnityCatalogV2Proxy
import com.nortevik.spark.util.{MetricDefinitions, SparkClientContext, TestUsageLogging}

import org.apache.spark.SparkContext
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, Row}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperation
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.internal.SharedStateEdge.SharedState
import org.apache.spark.sql.types.{DataType, LongType, StructType}

/**
 * Sessions built by the start run with the edge parser, catalog and optimizer (DatabricksEdge) on
 * the cluster's shared state (DatabricksSharedState), and the sessions made from them do too.
 */
class DatabricksSessionSuite {

  @Test
  def sessionHasEdgeParserCatalogAndOptimizerBatches(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val state = spark.sessionState
    assertEquals("com.nortevik.sql.parser.DatabricksSqlParser", state.sqlParser.getClass.getName)
    assertEquals("com.nortevik.sql.DatabricksSessionCatalog", state.catalog.getClass.getName)
    // Only the names of the optimizer's default batches are checked; no plan is run through
    // RangeJoin or AggregatePushdown.
    val batches = state.optimizer.defaultBatches.map(_.name)
    assertTrue(batches.contains("RangeJoin"), batches.toString)
    assertTrue(batches.contains("AggregatePushdown"), batches.toString)
    // A cloned session gets a session state of its own, and its catalog must still be the edge
    // catalog.
    val cloned = spark.asInstanceOf[DatabricksSparkSession].cloneSession()
    assertEquals("com.nortevik.sql.DatabricksSessionCatalog",
      cloned.sessionState.catalog.getClass.getName)
  }

  @Test
  def sessionCatalogTakesDeltaTablesFromTheirLog(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // Clears a table an earlier interrupted run may have left, so the CREATE below does not fail
    // on an existing name.
    spark.sql("DROP TABLE IF EXISTS session_delta")
    val location = java.nio.file.Files.createTempDirectory("session-delta").toUri.toString
    // Ids 0, 1 and 2 give p = 0, 1, 0, so the log holds three rows with columns id and p.
    spark.range(3).selectExpr("id", "CAST(id % 2 AS INT) AS p")
      .write.format("delta").mode("overwrite").save(location)
    // The table is named with no schema: the catalog takes it from the table's log.
    spark.sql(s"CREATE TABLE session_delta USING delta LOCATION '$location'")
    try {
      val table = spark.sessionState.catalog.getTableMetadata(TableIdentifier("session_delta"))
      // Both field names come from the Delta log, because the CREATE statement declared no
      // columns.
      assertEquals(Seq("id", "p"), table.schema.fieldNames.toSeq)
      assertEquals(3L, spark.table("session_delta").count())
    } finally {
      spark.sql("DROP TABLE IF EXISTS session_delta")
    }
  }

  @Test
  def sessionCatalogNamesGoThroughTheCatalogManager(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val manager = spark.sessionState.catalogManager
    assertTrue(manager.isInstanceOf[DatabricksCatalogManager], manager.getClass.getName)
    // The name spark_catalog resolves to the Unity Catalog proxy, so the three-part name read
    // below goes through it.
    assertTrue(manager.catalog("spark_catalog").isInstanceOf[UnityCatalogV2Proxy])
    spark.range(2).write.mode("overwrite").saveAsTable("session_range_table")
    try {
      assertEquals(2L, spark.table("spark_catalog.default.session_range_table").count())
    } finally {
      spark.sql("DROP TABLE IF EXISTS session_range_table")
    }
  }

  @Test
  def persistentFunctionsResolveThroughTheSessionCatalog(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // Registers the UDAF class at the end of this file by its fully qualified name.
    spark.sql(s"CREATE FUNCTION session_sum AS '${classOf[SessionSumFunction].getName}'")
    try {
      // The sum of ids 0 to 3 is 0 + 1 + 2 + 3 = 6.
      assertEquals(6L, spark.sql("SELECT session_sum(id) FROM range(4)").head().getLong(0))
      val e = assertThrows(classOf[AnalysisException],
        () => spark.sql("SELECT no_such_fn(id) FROM range(4)"))
      // An unknown function name must fail analysis with this exact error class, not some other
      // analysis error.
      assertEquals("UNRESOLVED_ROUTINE", e.getErrorClass)
    } finally {
      spark.sql("DROP FUNCTION IF EXISTS session_sum")
    }
  }

  @Test
  def newAndClonedSessionsShareTheEdgeSharedState(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    assertEquals(DatabricksSparkSession.SHARED_STATE_CLASS_NAME, spark.sharedState.getClass.getName)
    val spark2 = spark.newSession()
    val spark3 = spark.asInstanceOf[DatabricksSparkSession].cloneSession()
    assertTrue(spark2.isInstanceOf[DatabricksSparkSession])
    assertTrue(spark3.isInstanceOf[DatabricksSparkSession])
    // newSession and cloneSession reuse the same shared state object, while the clone's session
    // state is a separate one.
    assertSame(spark.sharedState, spark2.sharedState)
    assertSame(spark.sharedState, spark3.sharedState)
    assertNotSame(spark.sessionState, spark3.sessionState)
  }

  @Test
  def managedCatalogThrowsWhenUnityCatalogIsOff(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // Read by name: the shared state's class joins the build with DatabricksSharedState.
    def member(name: String): AnyRef =
      spark.sharedState.getClass.getMethod(name).invoke(spark.sharedState)
    // The test session's conf leaves Unity Catalog off, and with it off the managed catalog is the
    // exception-throwing one.
    assertEquals(false, member("unityCatalogEnabled"))
    assertEquals("com.nortevik.sql.managedcatalog.ExceptionManagedCatalog",
      member("managedCatalog").getClass.getName)
  }

  @Test
  def clientModeSharedStateSendsCatalogCallsToTheCluster(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // The fake client answers every catalog request with "exists", whatever database is asked
    // about.
    val client = new FakeSparkClient(spark, catalogAnswer = _ => CatalogOperation.Response()
      .withDatabaseExistsResponse(CatalogOperation.DatabaseExists.Response(exists = Some(true))))
      .install()
    // Client mode is switched on before the constructor runs, because the shared state built below
    // is meant to pick its catalog in client mode.
    SparkClientContext.clientEnabled = true
    // A shared state of its own, built in client mode (the session's was built before).
    val state = Class.forName(DatabricksSparkSession.SHARED_STATE_CLASS_NAME)
      .getConstructor(classOf[SparkContext], classOf[scala.collection.Map[_, _]])
      .newInstance(spark.sparkContext, Map.empty[String, String])
      .asInstanceOf[SharedState]
    try {
      // The true result is the fake's answer; the last recorded request proves that the database
      // name was sent over to the cluster.
      assertTrue(state.externalCatalog.databaseExists("remote_db"))
      val request = client.requests.last.asInstanceOf[CatalogOperation]
      assertEquals(Some("remote_db"), request.getDatabaseExists.db)
    } finally {
      // Undoes the test's changes in turn: client mode off, the client manager reset, then the
      // extra state closed with false, which leaves the shared context running for later tests.
      SparkClientContext.clientEnabled = false
      SparkClientManager.resetForTesting()
      state.getClass.getMethod("close", classOf[Boolean]).invoke(state, Boolean.box(false))
    }
  }

  @Test
  def sharedStateLogsSchedulerStats(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    assertNotNull(spark.sharedState)
    // With the 100 ms stats interval of the test session, a 500 ms capture spans several rounds of
    // scheduler stats.
    val records = TestUsageLogging.captureUsage(spark.sparkContext)(Thread.sleep(500))
    val metrics = records.map(_.metric.name)
    assertTrue(metrics.contains(MetricDefinitions.METRIC_SPARK_NUM_PENDING_TASKS.name),
      metrics.toString)
    assertTrue(metrics.contains(MetricDefinitions.EVENT_SPARK_UTILIZATION_METRICS.name))
  }

  @Test
  def showGroupsAndVacuumParseToTheirCommands(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val parser = spark.sessionState.sqlParser
    val showGroups = parser.parsePlan("SHOW GROUPS")
    assertEquals("ShowGroupsCommand", showGroups.getClass.getSimpleName)
    // SHOW GROUPS with no clauses leaves all three fields of the command at None.
    assertEquals(Seq(None, None, None), showGroups.productIterator.toSeq)
    val vacuum = parser.parsePlan("VACUUM '/p' RETAIN 168 HOURS DRY RUN")
    assertEquals("VacuumTableCommand", vacuum.getClass.getSimpleName)
    // Expected fields in order: the path, no table name, 168 hours as a Double, dry run true and
    // no options.
    assertEquals(Seq(Some("/p"), None, Some(168.0), true, Map()), vacuum.productIterator.toSeq)
  }

  @Test
  def otherStatementsGoToSparksParser(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    assertEquals(Seq(1), spark.sql("SELECT 1").collect().map(_.getInt(0)).toSeq)
  }

  @Test
  def showAllConfigsListsTheDriversSettings(): Unit = {
    val rows = DatabricksTestSession.getOrCreate().sql("SHOW ALL CONFIGS").collect()
    // Each row holds key, value and where the setting came from; the app name set by the test
    // session must show as a driver setting.
    assertTrue(rows.exists(r => r.getString(0) == "spark.app.name" &&
      r.getString(1) == "DatabricksTestSession" && r.getString(2) == "driver"))
  }

  @Test
  def startDefaultsToHikariConnectionPooling(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    assertEquals("Hikari",
      spark.sparkContext.getConf.get("spark.hadoop.datanucleus.connectionPoolingType"))
  }

  @Test
  def exchangeValidationRunsInTheSessionsPlans(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // Adaptive execution is turned off so executedPlan is the fixed plan, in which the validating
    // exchange appears by name.
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    spark.conf.set("spark.databricks.sql.exchangeValidation.enabled", "true")
    try {
      val df = spark.range(100).repartition(4, org.apache.spark.sql.functions.col("id"))
      assertTrue(df.queryExecution.executedPlan.toString.contains("ValidateHashShuffleExchange"),
        df.queryExecution.executedPlan.toString)
      // A count of 100 shows that the validated shuffle passes every row through.
      assertEquals(100L, df.count())
    } finally {
      // Both confs are unset so the tests after this one run with the defaults.
      spark.conf.unset("spark.databricks.sql.exchangeValidation.enabled")
      spark.conf.unset("spark.sql.adaptive.enabled")
    }
  }
}

/** The sum of a long column, the class of a persistent function that the session calls. */
class SessionSumFunction extends UserDefinedAggregateFunction {
  override def inputSchema: StructType = new StructType().add("value", LongType)
  override def bufferSchema: StructType = new StructType().add("sum", LongType)
  override def dataType: DataType = LongType
  override def deterministic: Boolean = true
  /**
   * Starts each group at 0, so an empty group evaluates to 0.
   */
  override def initialize(buffer: MutableAggregationBuffer): Unit = buffer(0) = 0L
  override def update(buffer: MutableAggregationBuffer, input: Row): Unit =
    buffer(0) = buffer.getLong(0) + input.getLong(0)
  /**
   * Adds the partial sums that separate partitions computed.
   */
  override def merge(buffer: MutableAggregationBuffer, other: Row): Unit =
    buffer(0) = buffer.getLong(0) + other.getLong(0)
  override def evaluate(buffer: Row): Any = buffer.getLong(0)
}
