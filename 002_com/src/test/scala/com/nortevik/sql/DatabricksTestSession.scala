package com.nortevik.sql

import java.nio.file.Files

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * A local session built the way the start builds it, through [[DatabricksSparkSession]], with the
 * in-memory catalog service.
 */
object DatabricksTestSession {

  /** The local session. */
  def getOrCreate(): SparkSession = {
    // A session another suite left running was built without these settings.
    SparkSession.getDefaultSession
      .filterNot(_.sparkContext.getConf.contains("spark.databricks.scheduler.stats.intervalMillis"))
      .foreach(_.stop())
    DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("DatabricksTestSession")
      .set("spark.ui.enabled", "false")
      .set("spark.databricks.scheduler.stats.intervalMillis", "100")
      .set("spark.databricks.unityCatalog.client.className",
        "com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient"))
  }

  /**
   * A new local session of the program on a warehouse directory of its own, with `settings`: a
   * session left running is stopped first.
   */
  def startWithWarehouse(
      master: String, appName: String, settings: (String, String)*): SparkSession = {
    SparkSession.getDefaultSession.orElse(SparkSession.getActiveSession).foreach(_.stop())
    DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster(master)
      .setAppName(appName)
      .set("spark.ui.enabled", "false")
      .setAll(settings)
      .set("spark.sql.warehouse.dir", Files.createTempDirectory(appName).toFile.getPath))
  }
}
