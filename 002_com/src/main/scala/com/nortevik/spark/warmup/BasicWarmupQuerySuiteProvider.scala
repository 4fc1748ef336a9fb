package com.nortevik.spark.warmup

import org.apache.spark.sql.{DataFrame, SQLContext}

/** A very basic test suite that executes a single simple arithmetic operation. */
case class BasicWarmupQuerySuiteProvider() extends WarmupQuerySuiteProvider {
  override def getWarmupQueries(
      sqlContext: SQLContext,
      querySuiteConf: Map[String, String]): Seq[(String, DataFrame)] = {
    // The configuration is ignored; the label is the SQL text itself.
    List(
      ("select 1 + 1", sqlContext.sql("select 1 + 1"))
    )
  }
}
