/*
 * Checks getCommonAncestorPath on two pairs of paths, then validateAllowedSourceAndOptionsOnPE in
 * two sessions: one with ACLs and shared-cluster allow-list enforcement on, where DELTA passes and
 * socket throws, and a plain one, where socket passes.
 */
package org.apache.spark.sql.streaming

import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap

/**
 * The streaming path registration and the shared-cluster allow list (B53).
 */
class DataStreamUtilsSuite {

  @Test
  def archiveAndSourceShareTheirLongestCommonAncestor(): Unit = {
    assertEquals(new Path("s3://b/a"),
      DataStreamUtils.getCommonAncestorPath(new Path("s3://b/a/x"), new Path("s3://b/a/y")))
  }

  @Test
  def pathsThatShareOnlyTheRootHaveTheRootAsAncestor(): Unit = {
    assertEquals(new Path("s3://b/"),
      DataStreamUtils.getCommonAncestorPath(new Path("s3://b/x/1"), new Path("s3://b/y")))
  }

  @Test
  def sourcesOffTheListAreRefusedOnlyWhereTheListIsEnforced(): Unit = {
    def check(sc: SparkContext, source: String): Unit =
      DataStreamUtils.validateAllowedSourceAndOptionsOnPE(
        sc, source, CaseInsensitiveMap(Map.empty), isSource = true)

    // Stops any active context, so getOrCreate builds a session from this conf instead of
    // returning an existing one.
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.databricks.acl.enabled", "true")
      .set("spark.databricks.streaming.enforceAllowlistOnSharedCluster", "true"))
    try {
      check(spark.sparkContext, "DELTA")
      assertThrows(classOf[Exception], () => check(spark.sparkContext, "socket"))
    } finally {
      spark.stop()
    }
    // Built after the first session has stopped, and without the ACL and allow-list settings.
    val plain = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false"))
    try check(plain.sparkContext, "socket") finally plain.stop()
  }
}
