package com.nortevik.sql.transaction.tahoe

import java.util.Locale

/**
 * The point in a table's history a query reads it at: a version, or a timestamp.
 */
case class DeltaTimeTravelSpec(timestamp: Option[String], version: Option[Long])

object DeltaTimeTravelSpec {
  val VERSION_AS_OF = "versionAsOf"
  val TIMESTAMP_AS_OF = "timestampAsOf"

  /** The time travel that the options of a read ask for (keys in any case), if any. */
  def fromOptions(options: Map[String, String]): Option[DeltaTimeTravelSpec] = {
    val lower = options.map { case (k, v) => k.toLowerCase(Locale.ROOT) -> v }
    val version = lower.get(VERSION_AS_OF.toLowerCase(Locale.ROOT)).map(_.toLong)
    val timestamp = lower.get(TIMESTAMP_AS_OF.toLowerCase(Locale.ROOT))
    if (version.isDefined || timestamp.isDefined) {
      Some(DeltaTimeTravelSpec(timestamp, version))
    } else {
      None
    }
  }
}
