package com.nortevik.spark.warmup

import org.apache.spark.sql.{DataFrame, SQLContext}

/**
 * A Warmup query suite provider provides a "suite" of warmup queries. The suite of queries should
 * represent an isolated set of warmup queries so that if a cluster runs each query, we expect
 * related caches and structures are warmed up.
 * Note that a suite could include either SQL queries or Dataframe queries.
 * Note that the provider in general could support any other type of warmup operation.
 */
trait WarmupQuerySuiteProvider {
  /**
   * Returns (name, DataFrame) pairs; the DataFrames stay lazy until the caller runs an action.
   * Providers read their own conf keys.
   */
  def getWarmupQueries(sqlContext: SQLContext, querySuiteConf: Map[String, String]):
      Seq[(String, DataFrame)]
}
