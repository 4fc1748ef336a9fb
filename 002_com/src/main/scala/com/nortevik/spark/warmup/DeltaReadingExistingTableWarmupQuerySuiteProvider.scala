/*
 * Builds four named Delta-table queries under the configured base path (a filtered taxi
 * aggregation, a sales-order filter, a customer-orders join summed per clerk, and a per-ship-date
 * lineitem count) and returns them in that order for the caller to run as warmups.
 */
package com.nortevik.spark.warmup

import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.sql.functions.{avg, col, count}

case class DeltaReadingExistingTableWarmupQuerySuiteProvider() extends WarmupQuerySuiteProvider {
  override def getWarmupQueries(
      sqlContext: SQLContext,
      querySuiteConf: Map[String, String]): Seq[(String, DataFrame)] = {
    val allDF = scala.collection.mutable.ListBuffer[(String, DataFrame)]()

    // basePath is required: Map.apply throws NoSuchElementException when the key is absent, before
    // any table is read.
    val basePath = querySuiteConf("basePath")
    val df1 = sqlContext.read.format("delta").load(s"$basePath/delta-sharing/samples" +
      s"/nyctaxi_2019_part").groupBy("passenger_count", "rate_code_id").agg(
      avg("trip_distance"), avg("total_amount"), count("vendor_id")).where("avg(trip_distance) > 30")
    allDF.append(("reading_taxi", df1))

    val salesOrderDF = sqlContext.read.format("delta").load(s"$basePath/retail-org/solutions" +
      s"/silver/sales_orders").where("number_of_line_items > 3")
    allDF.append(("sales", salesOrderDF))

    val df4 = sqlContext.read.format("delta").load(s"$basePath/tpch/delta-001/customer")
    val df5 = sqlContext.read.format("delta").load(s"$basePath/tpch/delta-001/orders")
    val priceDF = df4.join(df5, col("c_custkey") === col("o_custkey")).groupBy("o_clerk")
      .agg(Map("o_totalprice" -> "sum")).where("sum(o_totalprice) < 280000000")
    allDF.append(("prices", priceDF))

    // This count() is the grouped aggregation, not an action, so it yields a DataFrame with one
    // row per ship date.
    val TPCHDF = sqlContext.read.format("delta").load(s"$basePath/tpch/delta-001/lineitem")
      .where("l_orderkey > 10 and l_shipdate <= '1992-06-01'").groupBy("l_shipdate").count()
    allDF.append(("TPC-H_lineitem", TPCHDF))

    allDF
  }
}
