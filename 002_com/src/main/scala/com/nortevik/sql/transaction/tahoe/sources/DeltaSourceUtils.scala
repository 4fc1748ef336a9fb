package com.nortevik.sql.transaction.tahoe.sources

import java.util.Locale

/** Names of the data source of the table format. */
object DeltaSourceUtils {

  /** The name the data source is registered under. */
  val NAME = "delta"

  /** Whether `name` names the data source of the table format, in any letter case. */
  def isDeltaDataSourceName(name: String): Boolean = name.toLowerCase(Locale.ROOT) == NAME
}
