package com.nortevik.sql.acl

import java.util.UUID

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.SparkException
import org.apache.spark.sql.{Row, SparkSession}

/**
 * Permission statements run through a session of the runtime become ACL commands, which a cluster
 * without table ACLs refuses, naming the securable. With table ACLs on, the access control service
 * keeps the grants, and listings show only the tables the grants let be seen.
 */
@TestInstance(Lifecycle.PER_CLASS)
class ResolvePermissionManagementSuite {

  /** Stops the runtime's session, which suites that build their own would otherwise be given. */
  @AfterAll
  def stopSession(): Unit = SparkSession.getDefaultSession.foreach(_.stop())

  @Test
  def grantOnAClusterWithoutTableAclsIsRefused(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val e = assertThrows(classOf[SparkException],
      () => spark.sql("GRANT SELECT ON TABLE default.granted TO `alice`"))
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0127", e.getErrorClass)
    assertTrue(e.getMessage.contains("granted"), e.getMessage)
  }

  @Test
  def aTableAclClusterKeepsGrantsAndListsOnlyWhatMayBeSeen(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[2]", "ResolvePermissionManagement",
      "spark.databricks.acl.enabled" -> "true",
      "spark.databricks.acl.provider" -> classOf[InMemoryAclProvider].getName,
      "spark.databricks.acl.restrictObjectLists" -> "true")
    try {
      // The service is the JVM's: a database of its own keeps other tests' grants apart.
      val db = "acl_" + UUID.randomUUID().toString.replace("-", "")
      spark.sql(s"CREATE DATABASE $db")
      Seq("seen", "hidden").foreach(t => spark.sql(s"CREATE TABLE $db.$t (id INT) USING parquet"))
      spark.sql(s"GRANT USAGE ON DATABASE $db TO `alice`")
      spark.sql(s"GRANT SELECT ON TABLE $db.seen TO `alice`")
      assertEquals(Seq("seen"),
        spark.sql(s"SHOW TABLES IN $db").collect().map(_.getString(1)).toSeq)
      assertEquals(Seq(Row("alice", "SELECT", "TABLE", s"hive_metastore.$db.seen")),
        spark.sql(s"SHOW GRANT ON TABLE $db.seen").collect().toSeq)
      spark.sql(s"REVOKE SELECT ON TABLE $db.seen FROM `alice`")
      assertEquals(0, spark.sql(s"SHOW GRANT ON TABLE $db.seen").count())
    } finally {
      spark.stop()
    }
  }
}
