package com.nortevik.sql.util

import org.apache.spark.sql.internal.SQLConf

/** Helpers for the SQL settings of the active session. */
object SQLConfUtils {

  /**
   * Runs `f` with the settings `pairs` set in the active session's SQL configuration; each key
   * takes back its previous value afterwards, or is unset when it had none.
   */
  def withSQLConf[T](pairs: (String, String)*)(f: => T): T = {
    val conf = SQLConf.get
    val previousValues = pairs.map { case (key, _) =>
      key -> (if (conf.contains(key)) Some(conf.getConfString(key)) else None)
    }
    pairs.foreach { case (key, value) => conf.setConfString(key, value) }
    try f finally {
      previousValues.foreach {
        case (key, Some(value)) => conf.setConfString(key, value)
        case (key, None) => conf.unsetConf(key)
      }
    }
  }
}
