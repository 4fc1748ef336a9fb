package com.nortevik.sql

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.DatabricksSparkSession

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
    val batches = state.optimizer.defaultBatches.map(_.name)
    assertTrue(batches.contains("RangeJoin"), batches.toString)
    assertTrue(batches.contains("AggregatePushdown"), batches.toString)
  }

  @Test
  def newAndClonedSessionsShareTheEdgeSharedState(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    assertEquals(DatabricksSparkSession.SHARED_STATE_CLASS_NAME, spark.sharedState.getClass.getName)
    val spark2 = spark.newSession()
    val spark3 = spark.asInstanceOf[DatabricksSparkSession].cloneSession()
    assertTrue(spark2.isInstanceOf[DatabricksSparkSession])
    assertTrue(spark3.isInstanceOf[DatabricksSparkSession])
    assertSame(spark.sharedState, spark2.sharedState)
    assertSame(spark.sharedState, spark3.sharedState)
    assertNotSame(spark.sessionState, spark3.sessionState)
    assertEquals("com.nortevik.sql.DatabricksSessionCatalog",
      spark3.sessionState.catalog.getClass.getName)
  }

  @Test
  def managedCatalogThrowsWhenUnityCatalogIsOff(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // Read by name: the shared state's class joins the build with DatabricksSharedState.
    def member(name: String): AnyRef =
      spark.sharedState.getClass.getMethod(name).invoke(spark.sharedState)
    assertEquals(false, member("unityCatalogEnabled"))
    assertEquals("com.nortevik.sql.managedcatalog.ExceptionManagedCatalog",
      member("managedCatalog").getClass.getName)
  }

  @Test
  def showGroupsAndVacuumParseToTheirCommands(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val parser = spark.sessionState.sqlParser
    val showGroups = parser.parsePlan("SHOW GROUPS")
    assertEquals("ShowGroupsCommand", showGroups.getClass.getSimpleName)
    assertEquals(Seq(None, None, None), showGroups.productIterator.toSeq)
    val vacuum = parser.parsePlan("VACUUM '/p' RETAIN 168 HOURS DRY RUN")
    assertEquals("VacuumTableCommand", vacuum.getClass.getSimpleName)
    assertEquals(Seq(Some("/p"), None, Some(168.0), true, Map()), vacuum.productIterator.toSeq)
  }

  @Test
  def otherStatementsGoToSparksParser(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    assertEquals(Seq(1), spark.sql("SELECT 1").collect().map(_.getInt(0)).toSeq)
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
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    spark.conf.set("spark.databricks.sql.exchangeValidation.enabled", "true")
    try {
      val df = spark.range(100).repartition(4, org.apache.spark.sql.functions.col("id"))
      assertTrue(df.queryExecution.executedPlan.toString.contains("ValidateHashShuffleExchange"),
        df.queryExecution.executedPlan.toString)
      assertEquals(100L, df.count())
    } finally {
      spark.conf.unset("spark.databricks.sql.exchangeValidation.enabled")
      spark.conf.unset("spark.sql.adaptive.enabled")
    }
  }
}
