package com.nortevik.sql.transaction.tahoe.storage

import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

/**
 * Builds the log store of a session: an instance of the class that the Spark setting
 * `logStoreClassConfKey` names, or of `defaultLogStoreClass`.
 */
trait LogStoreProvider {

  def defaultLogStoreClass: String

  def logStoreClassConfKey: String

  def createLogStore(spark: SparkSession): LogStore = {
    val sparkConf = spark.sparkContext.getConf
    LogStoreProvider.createLogStoreWithClassName(
      sparkConf.get(logStoreClassConfKey, defaultLogStoreClass),
      sparkConf,
      spark.sessionState.newHadoopConf())
  }
}

object LogStoreProvider {

  /** An instance of the log store class `className`, built from the two configurations. */
  def createLogStoreWithClassName(
      className: String,
      sparkConf: SparkConf,
      hadoopConf: Configuration): LogStore = {
    Class.forName(className, true, Thread.currentThread().getContextClassLoader)
      .getConstructor(classOf[SparkConf], classOf[Configuration])
      .newInstance(sparkConf, hadoopConf)
      .asInstanceOf[LogStore]
  }
}
