package com.nortevik.sql

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, lit}

/**
 * The extra DataFrame functions on a local session.
 */
class DatabricksFunctionsSuite {

  @Test
  def approxTopKListsTheMostFrequentFirst(): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("DatabricksFunctionsSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .getOrCreate()
    try {
      import spark.implicits._
      // Two partitions, so partial results are serialized and merged.
      val df = Seq("a", "b", "a", "c", "a", "b").toDF("x").repartition(2)
      val top = df.select(DatabricksFunctions.approx_top_k(col("x"), lit(2))).head()
        .getSeq[org.apache.spark.sql.Row](0).map(r => (r.getString(0), r.getLong(1)))
      assertEquals(Seq(("a", 3L), ("b", 2L)), top)

      // With room for one value only, later values take the place of the least counted one.
      val tracked = Seq("a", "a", "b").toDF("x").coalesce(1)
        .select(DatabricksFunctions.approx_top_k(col("x"), lit(1), lit(1))).head()
        .getSeq[org.apache.spark.sql.Row](0).map(r => (r.getString(0), r.getLong(1)))
      assertEquals(Seq(("b", 3L)), tracked)
    } finally {
      spark.stop()
    }
  }
}
