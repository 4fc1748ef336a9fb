package com.nortevik.sql.streaming

import java.util.Locale

import org.apache.spark.sql.internal.SQLConf

/**
 * Helpers for the streaming settings that a checkpoint records.
 */
object StreamingConfigsUtil {

  /**
   * The number of shuffle partitions that a value of `spark.sql.shuffle.partitions` stands for.
   * "auto" starts from Spark's default number of shuffle partitions; any other value is the number
   * itself.
   */
  def getShufflePartitionsAsInt(value: String): Int = {
    if (value.toLowerCase(Locale.ROOT) == "auto") {
      SQLConf.SHUFFLE_PARTITIONS.defaultValue.get
    } else {
      value.toInt
    }
  }
}
