/*
 * Tests that advice from the pandas API on Spark is stored under the current SQL execution. Advice
 * sent while the setting is off is dropped; sent twice while it is on, it is stored once. Another
 * execution id gets nothing.
 */
package com.nortevik.sql.advice

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.SQLExecution

import com.nortevik.spark.advice.PandasOnSparkAdvice

/**
 * Advice sent by the pandas API on Spark is stored for the SQL execution it came in, once, and
 * only while the advice is enabled.
 */
class PandasOnSparkAdviceGeneratorSuite {

  @Test
  def advicePassesToTheActiveContextsStore(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("PandasOnSparkAdviceGeneratorSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val sc = spark.sparkContext
      // The execution id is a local property of the calling thread, so advice sent from this
      // thread is stored under execution 7.
      sc.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, "7")
      spark.conf.set("spark.databricks.advisor.pandasOnSpark.enabled", "false")
      // The setting is off here, so this advice must not appear in the store.
      PandasOnSparkAdviceGenerator.generateAdvice("ignored")
      spark.conf.set("spark.databricks.advisor.pandasOnSpark.enabled", "true")
      PandasOnSparkAdviceGenerator.generateAdvice("Use a larger index type")
      // The repeated advice is stored only once, as the check for execution 7 shows.
      PandasOnSparkAdviceGenerator.generateAdvice("Use a larger index type")

      assertEquals(
        Seq(PandasOnSparkAdvice("Use a larger index type")),
        sc.adviceStore.getAdviceForExecutionId(7))
      assertEquals(Nil, sc.adviceStore.getAdviceForExecutionId(8))
    } finally {
      spark.stop()
    }
  }
}
