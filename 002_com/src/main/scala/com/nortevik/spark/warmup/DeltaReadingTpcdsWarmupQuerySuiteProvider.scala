/*
 * Builds one warmup query per iteration, each unioning store, web and catalog sales aggregates
 * read from a numbered copy of the base path.
 */
package com.nortevik.spark.warmup

import org.apache.spark.sql.{DataFrame, SQLContext}

case class DeltaReadingTpcdsWarmupQuerySuiteProvider() extends WarmupQuerySuiteProvider {
  override def getWarmupQueries(
                                 sqlContext: SQLContext,
                                 querySuiteConf: Map[String, String]): Seq[(String, DataFrame)] = {
    val iterations = querySuiteConf.getOrElse("iterations", "1").toInt
    // The iteration count defaults to 1 and may not exceed 5, and a non-numeric value fails in
    // toInt.
    assert(iterations <= 5)
    val basePath = querySuiteConf("basePath")
    val allDF = scala.collection.mutable.ListBuffer[(String, DataFrame)]()
    for (i <- 1 to iterations) {
      // The suffix is appended directly, so basePath /data with two iterations reads /data_1 and
      // /data_2.
      val path = s"${basePath}_$i"
      val df1 = sqlContext.read.format("delta")
        .load(s"$path/store_sales")
        .groupBy("ss_ticket_number", "ss_item_sk").agg(Map(
        "ss_item_sk" -> "count"
      )).where("count(ss_item_sk) > 1000")

      val df2 = sqlContext.read.format("delta")
        .load(s"$path/web_sales")
        .groupBy("ws_order_number", "ws_item_sk").agg(Map(
        "ws_item_sk" -> "count"
      )).where("count(ws_item_sk) > 1000")

      val df3 = sqlContext.read.format("delta")
        .load(s"$path/catalog_sales")
        .groupBy("cs_order_number", "cs_item_sk").agg(Map(
        "cs_item_sk" -> "count"
      )).where("count(cs_item_sk) > 1000")

      // Union matches columns by position, so the three results combine despite different names,
      // and the names come from df1.
      val finalDF = df1.union(df2).union(df3)
      allDF.append((s"deltaReadingTpcds_$i", finalDF))
    }
    allDF
  }
}
