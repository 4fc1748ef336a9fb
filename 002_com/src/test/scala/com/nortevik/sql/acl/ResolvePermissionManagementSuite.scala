package com.nortevik.sql.acl

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.SparkException
import org.apache.spark.sql.SparkSession

/**
 * Permission statements run through a session of the runtime become ACL commands, which a cluster
 * without table ACLs refuses, naming the securable.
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
}
