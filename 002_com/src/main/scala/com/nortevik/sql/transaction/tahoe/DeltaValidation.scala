package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.ConcurrentHashMap

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession

/**
 * The validation state kept for tables of the table format, by the qualified path of the table.
 */
object DeltaValidation {

  /** The validation results kept so far, by the qualified path of the table. */
  private val validationCache = new ConcurrentHashMap[String, Boolean]()

  /** Drops the validation state kept for the table at `path`, so it is validated anew. */
  def invalidateCache(spark: SparkSession, path: String): Unit = {
    val dataPath = new Path(path)
    val fs = dataPath.getFileSystem(spark.sessionState.newHadoopConf())
    validationCache.remove(fs.makeQualified(dataPath).toString)
  }
}
