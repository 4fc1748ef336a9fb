package com.nortevik.sql

import java.util.UUID
import java.util.concurrent.ScheduledExecutorService

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.spark.util.{MetricDefinitions, TestUsageLogging}
import com.nortevik.sql.acl.{CreateSecurable, InMemoryAclProvider, Table}

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * The cluster's shared state (G04) of the sessions that the start builds: which ACL client,
 * managed catalog, maintenance client and UC utilities it picks from the cluster's conf, and its
 * scheduler stats. Its members are read by name, as its class joins the build with
 * DatabricksSharedState.
 */
class DatabricksSharedStateSuite {

  private def member(state: AnyRef, name: String): AnyRef =
    state.getClass.getMethod(name).invoke(state)

  @Test
  def defaultClusterHasNoAclsMaintenanceClientOrLatencyTracker(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val state = spark.sharedState
    assertEquals(false, member(state, "aclEnabled"))
    assertSame(com.nortevik.sql.acl.NoOpAclClient, member(state, "aclClient"))
    assertEquals("com.nortevik.sql.transaction.tahoe.DisabledMACClient",
      member(state, "macClient").getClass.getName)
    assertEquals("com.nortevik.sql.managedcatalog.UnityCatalogUtilsImpl",
      member(state, "unityCatalogUtils").getClass.getName)
    assertEquals(None, member(state, "tableToQueryLatencyTracker"))
  }

  @Test
  def closeWithoutStoppingTheContextEndsTheSchedulerStats(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val state = Class.forName(DatabricksSparkSession.SHARED_STATE_CLASS_NAME)
      .getConstructor(classOf[SparkContext], classOf[scala.collection.Map[_, _]])
      .newInstance(spark.sparkContext, Map.empty[String, String])
      .asInstanceOf[AnyRef]
    state.getClass.getMethod("close", classOf[Boolean]).invoke(state, Boolean.box(false))
    assertTrue(member(state, "statsScheduler").asInstanceOf[ScheduledExecutorService].isShutdown)
    assertFalse(spark.sparkContext.isStopped)
  }

  /**
   * A cluster of its own, with Unity Catalog on but not enforcing permissions, table owners
   * assigned through the in-memory ACL provider, the maintenance client and UC utilities named by
   * classes that are not there, the latency cache on and the scheduler stats off. The cluster is
   * stopped at the end; the other tests start theirs again.
   */
  @Test
  def clusterConfChoosesCatalogAclClientAndFallbacks(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("DatabricksSharedStateSuite")
      .set("spark.ui.enabled", "false")
      .set("spark.databricks.scheduler.stats.enabled", "false")
      .set("spark.databricks.scheduler.stats.intervalMillis", "100")
      .set("spark.databricks.unityCatalog.client.className",
        "com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient")
      .set(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED.key, "true")
      .set(DatabricksStaticSQLConf.UNITY_CATALOG_ENFORCE_PERMISSIONS.key, "false")
      .set(DatabricksStaticSQLConf.ENFORCE_TABLE_OWNER_ASSIGNMENT.key, "true")
      .set(DatabricksStaticSQLConf.ACL_PROVIDER.key, "com.nortevik.sql.acl.InMemoryAclProvider")
      .set(DatabricksStaticSQLConf.MAC_ENABLED.key, "true")
      .set(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME.key, "com.nortevik.NoSuchMACClient")
      .set("spark.databricks.unityCatalog.utils.className", "com.nortevik.NoSuchUtils")
      .set(DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED.key,
        "true"))
    try {
      val state = spark.sharedState
      assertEquals(true, member(state, "unityCatalogEnabled"))
      assertEquals(false, member(state, "unityCatalogEnforcePermissions"))
      assertEquals("com.nortevik.sql.managedcatalog.NonPermissionEnforcingManagedCatalog",
        member(state, "managedCatalog").getClass.getName)
      assertEquals(false, member(state, "aclEnabled"))
      assertEquals("com.nortevik.sql.acl.DefaultTableOwnerAclClient",
        member(state, "aclClient").getClass.getName)
      assertEquals("com.nortevik.sql.transaction.tahoe.DisabledMACClient",
        member(state, "macClient").getClass.getName)
      assertEquals("com.nortevik.sql.managedcatalog.UnityCatalogUtilsImpl",
        member(state, "unityCatalogUtils").getClass.getName)
      assertTrue(member(state, "tableToQueryLatencyTracker").asInstanceOf[Option[_]].isDefined)
      val metrics = TestUsageLogging.captureUsage(spark.sparkContext)(Thread.sleep(400))
        .map(_.metric.name)
      assertFalse(metrics.contains(MetricDefinitions.METRIC_SPARK_NUM_PENDING_TASKS.name),
        metrics.toString)
    } finally {
      spark.sparkContext.stop()
      SparkSession.clearActiveSession()
      SparkSession.clearDefaultSession()
    }
  }

  /**
   * With owner assignment enforced and table ACLs off, the access control service hears of each
   * table created and dropped, and REPAIR PRIVILEGES makes it forget a table dropped unheard.
   */
  @Test
  def ownerAssignmentTellsTheAclServiceOfTablesCreatedAndDropped(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[2]", "DatabricksSharedStateSuite",
      DatabricksStaticSQLConf.ENFORCE_TABLE_OWNER_ASSIGNMENT.key -> "true",
      DatabricksStaticSQLConf.ACL_PROVIDER.key -> classOf[InMemoryAclProvider].getName)
    try {
      // The service is the JVM's: names of its own keep other tests' tables apart.
      val name = "owned_" + UUID.randomUUID().toString.replace("-", "")
      spark.sql(s"CREATE TABLE $name (id INT) USING parquet")
      assertTrue(InMemoryAclProvider.existingSecurables.contains(Table("default", name)))
      spark.sql(s"DROP TABLE $name")
      assertFalse(InMemoryAclProvider.existingSecurables.contains(Table("default", name)))

      InMemoryAclProvider.Client.modify(Seq(CreateSecurable(Table("default", name + "_gone"))))
      spark.sql(s"REPAIR PRIVILEGES ON TABLE default.${name}_gone")
      assertFalse(InMemoryAclProvider.existingSecurables.contains(Table("default", name + "_gone")))
    } finally {
      spark.stop()
    }
  }
}
