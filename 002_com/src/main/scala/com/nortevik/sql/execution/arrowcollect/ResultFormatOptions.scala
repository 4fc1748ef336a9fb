/*
 * Format options act as cache keys through toString, for example CsvResultOptions(true), so
 * options with different field values get different keys.
 */
package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.sql.execution.qrc.CacheDataFormatKey

trait ResultFormatOptions extends Product with CacheDataFormatKey {
  override def cacheKey: String = toString
}

case class CsvResultOptions(header: Boolean) extends ResultFormatOptions
