package org.apache.spark.sql

import java.net.URI
import java.nio.file.Files
import java.util.UUID

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.DatabricksStaticSQLConf

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.internal.SharedState
import org.apache.spark.sql.types.StructType

/**
 * A session on the shared state of `base`, a session of the runtime, whose session catalog is the
 * managed catalog's, over the managed catalog of that shared state. It lives in Spark's package
 * for SharedState.
 */
class UnityCatalogTestSession(base: SparkSession)
  extends ManagedCatalogTestSession(base.sharedState.managedCatalog) {

  override lazy val sharedState: SharedState = base.sharedState
}

object UnityCatalogTestSession {

  /**
   * A cluster of its own, started after the running one is stopped, that runs Unity Catalog over
   * the in-memory catalog service with `settings`: its runtime session.
   */
  def startCluster(appName: String, settings: (String, String)*): SparkSession = {
    stopCluster()
    DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName(appName)
      .set("spark.ui.enabled", "false")
      .set("spark.databricks.scheduler.stats.enabled", "false")
      .set("spark.databricks.unityCatalog.client.className",
        "com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient")
      .set(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED.key, "true")
      .setAll(settings))
  }

  /**
   * A catalog with schema `s`, new in the cluster's catalog service, under a name no other test of
   * the JVM uses: its name.
   */
  def createCatalog(spark: SparkSession): String = {
    val name = "uc_" + UUID.randomUUID().toString.replace("-", "")
    val client = spark.sharedState.managedCatalogClient
    client.createCatalog(name, None, None, None, None)
    client.createSchema("s", name, None, None, Map.empty)
    name
  }

  /**
   * A managed Delta table `t` of one long column `id`, in schema `s` of a new catalog of the
   * cluster's catalog service, at a new temporary location: its name and location.
   */
  def createDeltaTable(spark: SparkSession): (TableIdentifier, URI) = {
    val ident = TableIdentifier("t", Some("s"), Some(createCatalog(spark)))
    val location = Files.createTempDirectory("delta-table").resolve("t").toUri
    spark.sessionState.catalog.createTable(CatalogTable(
      identifier = ident,
      tableType = CatalogTableType.MANAGED,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(location)),
      schema = new StructType().add("id", "long"),
      provider = Some("delta")), ignoreIfExists = false)
    (ident, location)
  }

  /** Stops the running cluster; the other suites start theirs again. */
  def stopCluster(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    SparkSession.clearActiveSession()
    SparkSession.clearDefaultSession()
  }
}
