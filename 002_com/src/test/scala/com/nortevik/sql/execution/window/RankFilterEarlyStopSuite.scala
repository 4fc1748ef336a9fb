package com.nortevik.sql.execution.window

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * A rank filter over a window is planned as a local running window with an early-stop filter
 * under the global running window, and gives the same rows as the plain window.
 */
class RankFilterEarlyStopSuite {

  @Test
  def rankFilterPlansLocalAndGlobalRunningWindows(): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("RankFilterEarlyStopSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.adaptive.enabled", "false")
      .getOrCreate()
    try {
      import spark.implicits._
      (0 until 200).map(i => (i % 7, (i * 37) % 101)).toDF("g", "v").repartition(4)
        .createOrReplaceTempView("t")
      val query = "SELECT g, v, rk FROM (SELECT g, v, rank() OVER (PARTITION BY g ORDER BY v) " +
        "AS rk FROM t) WHERE rk <= 3"
      val expected = spark.sql(query).collect().map(_.toString).sorted.toSeq

      spark.conf.set("spark.databricks.sql.codegen.runningWindowFunctions.enabled", "true")
      spark.conf.set("spark.databricks.optimizer.rankFilterEarlyStop.enabled", "true")
      spark.conf.set("spark.databricks.photon.enabled", "true")
      // The session extension lists these strategies among its planning strategies.
      spark.experimental.extraStrategies =
        Seq(RankFilterEarlyStop, new RunningWindowFunction(spark.sessionState.conf))
      val df = spark.sql(query)

      val windows =
        df.queryExecution.executedPlan.collect { case w: RunningWindowFunctionExec => w }
      assertEquals(Seq(false, true), windows.map(_.isLocal))
      assertEquals(expected, df.collect().map(_.toString).sorted.toSeq)
    } finally {
      spark.stop()
    }
  }
}
