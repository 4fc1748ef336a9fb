/*
 * Adds a pandas-on-spark advice message to the active SparkContext's advice store when the
 * session's advisor flag is enabled, and is whitelisted for Py4J calls.
 */
package com.nortevik.sql.advice

import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.SparkContextEdge._
import org.apache.spark.SparkContext
import org.apache.spark.sql.internal.SQLConf
import com.nortevik.spark.advice.PandasOnSparkAdvice
import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor

/**
 * Generator for pandas-on-spark advice.
 */
object PandasOnSparkAdviceGenerator {
  @Py4JWhitelist
  def generateAdvice(adviceMessage: String): Unit = {
    if (SQLConf.get.getConf(SparkAdvisor.PANDAS_ON_SPARK_ADVICE_ENABLED)) {
      // With no active SparkContext, foreach runs nothing, so the message is silently dropped.
      SparkContext.getActive.foreach( sc => {
        sc.adviceStore.addAdvice(sc, new PandasOnSparkAdvice(adviceMessage))
      })
    }
  }
}
