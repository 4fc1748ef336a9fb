package com.nortevik.spark.util

import java.util.concurrent.atomic.AtomicBoolean

import org.apache.spark.SparkConf
import org.apache.spark.util.{UtilsEdge => Utils}

object WarmupUtils {

  /** Whether the warm-up of the cluster has finished, set by the warm-up start when it ends. */
  val isWarmUpDone: AtomicBoolean = new AtomicBoolean(false)

  /**
   * `value` as it may be recorded for the setting `key`: redacted when the key or the value
   * matches the redaction pattern of `conf` (`spark.redaction.regex`). A null key is matched by
   * its value alone; a null value stays null.
   */
  def redactValueForKey(conf: SparkConf, key: String)(value: String): String = {
    if (value == null) {
      value
    } else {
      Utils.redact(conf, Seq(Option(key).getOrElse("") -> value)).head._2
    }
  }
}
