/*
 * Applies four plan rules directly to plans. AddExplainNode and CleanUpACLNodes wrap and unwrap
 * the ExplainNode marker. InlineUserInfoExpressions replaces CurrentUser with a literal from a
 * SCIM client. CheckFileSystemSafety throws SecurityException when a plan reads through a
 * filesystem class missing from the configured list. The filesystem tests start their own local
 * session and stop it in finally.
 */
package com.nortevik.sql.acl

import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Alias, CurrentUser, Literal}
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Project}
import org.apache.spark.sql.execution.SimpleMode
import org.apache.spark.sql.execution.command.ExplainCommand

/** The ACL rules that DatabricksEdge registers around the permission checks. */
class AclEdgeRulesSuite {

  @Test
  def explainNodeIsAddedOnceAndCleanedUp(): Unit = {
    val relation = LocalRelation()
    // The marker goes beneath the ExplainCommand, around the explained plan, not around the
    // command.
    val wrapped = AddExplainNode(ExplainCommand(relation, SimpleMode))
    assertEquals(ExplainCommand(ExplainNode(relation), SimpleMode), wrapped)
    // A plan already wrapped is left alone.
    assertEquals(wrapped, AddExplainNode(wrapped))
    // All nested markers are stripped, two in this case, down to the bare relation.
    assertEquals(relation, CleanUpACLNodes(ExplainNode(ExplainNode(relation))))
  }

  @Test
  def currentUserIsInlinedFromScim(): Unit = {
    // The anonymous subclass reports alice, so the rule has a known user to inline.
    val scim = new SessionUserScimClient(null) {
      override def getUserInfo: UserInfo = UserInfo("alice")
    }
    val plan = Project(Seq(Alias(CurrentUser(), "u")()), LocalRelation())
    val inlined = new InlineUserInfoExpressions(null, scim)(plan)
    assertEquals(Literal("alice"),
      inlined.asInstanceOf[Project].projectList.head.asInstanceOf[Alias].child)
  }

  @Test
  def onlyTrustedFileSystemsMayBeRead(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("AclEdgeRulesSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val dir = Files.createTempDirectory("fs-safety").resolve("t").toString
      spark.range(3).write.parquet(dir)
      val plan = spark.read.parquet(dir).queryExecution.analyzed
      // check builds the rule anew with the given class list and applies it to the one analyzed
      // plan.
      def check(trusted: String): Unit = new CheckFileSystemSafety(
        spark.sessionState.catalog,
        new SparkConf().set("spark.databricks.pyspark.trustedFilesystems", trusted),
        spark.sessionState.conf,
        () => new Configuration(),
        null)(plan)

      assertThrows(classOf[SecurityException], () => check("org.example.OtherFileSystem"))
      // Listing the canonical class name of the filesystem behind the temp path lets the read
      // through. For a path without a scheme, that filesystem comes from a default Configuration.
      check(new Path(dir).getFileSystem(new Configuration()).getClass.getCanonicalName)
    } finally {
      spark.stop()
    }
  }

  @Test
  def fileSystemsReadInSubqueriesAreCheckedToo(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("AclEdgeRulesSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val dir = Files.createTempDirectory("fs-safety").resolve("t").toString
      spark.range(3).write.parquet(dir)
      // The parquet read sits only inside a scalar subquery, so the rule has to walk into subquery
      // expressions to throw.
      val plan = spark.sql(s"SELECT (SELECT max(id) FROM parquet.`$dir`) AS m")
        .queryExecution.analyzed
      assertThrows(classOf[SecurityException], () => new CheckFileSystemSafety(
        spark.sessionState.catalog,
        new SparkConf().set("spark.databricks.pyspark.trustedFilesystems", "org.example.OtherFs"),
        spark.sessionState.conf,
        () => new Configuration(),
        null)(plan))
    } finally {
      spark.stop()
    }
  }
}
