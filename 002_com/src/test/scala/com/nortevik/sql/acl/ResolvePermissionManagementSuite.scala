package com.nortevik.sql.acl

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkException

/**
 * Permission statements run through a session of the runtime become ACL commands, which a cluster
 * without table ACLs refuses, naming the securable.
 */
class ResolvePermissionManagementSuite {

  @Test
  def grantOnAClusterWithoutTableAclsIsRefused(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val e = assertThrows(classOf[SparkException],
      () => spark.sql("GRANT SELECT ON TABLE default.granted TO `alice`"))
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0127", e.getErrorClass)
    assertTrue(e.getMessage.contains("granted"), e.getMessage)
  }
}
