package com.nortevik.sql.transaction.tahoe

import scala.util.matching.Regex

import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap

/**
 * The options of a read of a table, by name in any letter case: `maxFilesPerTrigger` and
 * `maxBytesPerTrigger` bound the files a micro-batch admits, `excludeRegex` leaves out the files
 * whose path it matches, `readChangeFeed` reads the table's change data instead of its rows, from
 * the commit of `startingVersion` to that of `endingVersion` in a batch read, and
 * `withEventTimeOrder` reads the initial snapshot in event time order.
 */
class DeltaOptions(parameters: Map[String, String]) {
  import DeltaOptions._

  private val options = CaseInsensitiveMap(parameters)

  val maxFilesPerTrigger: Option[Int] = options.get(MAX_FILES_PER_TRIGGER_OPTION).map(_.toInt)

  val maxBytesPerTrigger: Option[Long] = options.get(MAX_BYTES_PER_TRIGGER_OPTION).map(_.toLong)

  val excludeRegex: Option[Regex] = options.get(EXCLUDE_REGEX_OPTION).map(_.r)

  val readChangeFeed: Boolean = options.get(CDC_READ_OPTION).exists(_.toBoolean)

  val startingVersion: Option[Long] = options.get(STARTING_VERSION_OPTION).map(_.toLong)

  val endingVersion: Option[Long] = options.get(ENDING_VERSION_OPTION).map(_.toLong)

  /** The `withEventTimeOrder` option, when it is set. */
  val withEventTimeOrder: Option[Boolean] =
    options.get(WITH_EVENT_TIME_ORDER_OPTION).map(_.toBoolean)
}

object DeltaOptions {
  val MAX_FILES_PER_TRIGGER_OPTION = "maxFilesPerTrigger"
  val MAX_BYTES_PER_TRIGGER_OPTION = "maxBytesPerTrigger"
  val EXCLUDE_REGEX_OPTION = "excludeRegex"
  val CDC_READ_OPTION = "readChangeFeed"
  val STARTING_VERSION_OPTION = "startingVersion"
  val ENDING_VERSION_OPTION = "endingVersion"
  val WITH_EVENT_TIME_ORDER_OPTION = "withEventTimeOrder"

  /** Without the option or its SQL conf, the snapshot is read in the order of its files. */
  val WITH_EVENT_TIME_ORDER_OPTION_DEFAULT = false
}
