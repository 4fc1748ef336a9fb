package com.nortevik.sql.transaction.tahoe.perf

import com.nortevik.sql.transaction.tahoe.DeltaErrors

import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.internal.SQLConf

/**
 * Provides read access to session configurations with temporary override that are
 * set as [[overridingSQLConfs]].
 */
trait OverridingSQLConfHelper {
  this: SQLConfHelper =>

  def overridingSQLConfs: Map[String, String]

  /**
   * Throwing here forces every read through getConf, so no call site can read the session conf and
   * silently skip the overrides.
   */
  override def conf: SQLConf = throw DeltaErrors.incorrectGetConf()

  /** Read one configuration, respecting [[overridingSQLConfs]] */
  def getConf[T](entry: ConfigEntry[T]): T = {
    def getSqlConfOrDefault() = SQLConf.get.getConf(entry)
    // An override's string value wins and is parsed by the entry's valueConverter; keys without an
    // override fall back to the session value or the entry default.
    overridingSQLConfs
      .get(entry.key).map(entry.valueConverter).getOrElse(getSqlConfOrDefault())
  }
}
