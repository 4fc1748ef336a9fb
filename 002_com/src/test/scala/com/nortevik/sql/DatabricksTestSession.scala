package com.nortevik.sql

import java.io.File
import java.nio.file.Files

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, DatabricksSparkSession, SparkSession}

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

  /**
   * Writes `rows` to one uncompressed Parquet file under `dir/name`, in row groups of a few hundred
   * rows, and returns the file. The page cache keeps compressed pages only with bytes that stock
   * Parquet does not keep on a page.
   */
  def writeSmallRowGroups(rows: DataFrame, dir: File, name: String): File = {
    val out = new File(dir, name).getPath
    rows.coalesce(1).write.option("parquet.block.size", "2048").option("compression", "none")
      .parquet(out)
    new File(out).listFiles().filter(_.getName.endsWith(".parquet")).head
  }
}
