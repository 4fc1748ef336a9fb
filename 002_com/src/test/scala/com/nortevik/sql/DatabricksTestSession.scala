package com.nortevik.sql

import org.junit.jupiter.api.Assumptions.assumeTrue

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * A local session built the way the start builds it, through [[DatabricksSparkSession]].
 */
object DatabricksTestSession {

  /** The local session; tests that need it skip while the classes it loads are out of the build. */
  def getOrCreate(): SparkSession = {
    assumeTrue(
      Seq(DatabricksSparkSession.SHARED_STATE_CLASS_NAME,
        DatabricksSparkSession.SESSION_STATE_BUILDER_CLASS_NAME).forall(inBuild),
      "the session's shared state and session-state builder are not in the build yet")
    DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("DatabricksTestSession")
      .set("spark.ui.enabled", "false"))
  }

  /** Whether the class named is in the build. */
  def inBuild(className: String): Boolean = {
    try {
      Class.forName(className, false, getClass.getClassLoader)
      true
    } catch {
      case _: ClassNotFoundException => false
    }
  }
}
