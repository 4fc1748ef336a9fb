package com.nortevik.sql.transaction.tahoe

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession

/**
 * Helpers that tell tables of the table format apart from other data.
 */
object DeltaTableUtils {

  /** Whether the directory holds a table of the table format, that is, a `_delta_log` directory. */
  def isDeltaTable(spark: SparkSession, path: Path): Boolean = {
    val logPath = new Path(path, "_delta_log")
    val fs = logPath.getFileSystem(spark.sessionState.newHadoopConf())
    fs.isDirectory(logPath)
  }
}
