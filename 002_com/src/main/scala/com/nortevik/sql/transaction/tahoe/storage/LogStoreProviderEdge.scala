/*
 * Sets the edge local store as the default log store class and returns the store held in the
 * session's shared state instead of building a new one.
 */
package com.nortevik.sql.transaction.tahoe.storage

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SharedStateEdge._

trait LogStoreProviderEdge extends LogStoreProvider {

  override val defaultLogStoreClass: String = classOf[LocalLogStoreEdge].getName
  override val logStoreClassConfKey: String = "spark.databricks.tahoe.logStore.class"

  override def createLogStore(spark: SparkSession): LogStore = {
    // Retrieve the LogStore from `SharedState`.
    spark.sharedState.logStore
  }
}
