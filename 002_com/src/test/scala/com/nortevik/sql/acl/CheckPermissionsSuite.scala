/*
 * Runs CheckPermissions over the analyzed read of a real managed table. GrantsAclClient answers
 * each check from a fixed grant map for a user who is not an admin. Lacking SELECT must throw a
 * SecurityException that names the table. Holding SELECT, running inside CheckPermissions.trusted,
 * or wrapping the plan in ExplainNode must not throw.
 */
package com.nortevik.sql.acl

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/** The permission check rule that DatabricksEdge registers when table access control is on. */
class CheckPermissionsSuite {

  private class GrantsAclClient(grants: Map[Securable, Set[Action]])
    extends AbstractNoOpAclClient {
    override def getPermissionChecker(securables: Set[Securable]): PermissionChecker =
      PermissionChecker(isAdmin = false, grants)
  }

  @Test
  def readOfTableNeedsSelect(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("CheckPermissionsSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.warehouse.dir", Files.createTempDirectory("acl-wh").toString)
      .getOrCreate()
    try {
      // saveAsTable puts t in the default database, which makes Table("default", "t") the
      // securable being checked.
      spark.range(3).write.saveAsTable("t")
      val plan = spark.table("t").queryExecution.analyzed
      def check(grants: Map[Securable, Set[Action]]): Unit = new CheckPermissions(
        spark.sessionState.catalog,
        new GrantsAclClient(grants),
        spark.sessionState.conf,
        null)(plan)

      val table = Table("default", "t")
      // MODIFY alone is not enough for a read.
      val denied = assertThrows(classOf[SecurityException],
        () => check(Map(table -> Set(Action.Modify))))
      assertTrue(denied.getMessage.contains("hive_metastore.default.t"))
      check(Map(table -> Set(Action.Select)))
      // The runtime's own reads and plans that are only explained are not checked.
      CheckPermissions.trusted(check(Map.empty))
      new CheckPermissions(spark.sessionState.catalog, new GrantsAclClient(Map.empty),
        spark.sessionState.conf, null)(ExplainNode(plan))
    } finally {
      spark.sql("DROP TABLE IF EXISTS t")
      spark.stop()
    }
  }
}
