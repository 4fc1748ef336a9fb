package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.actions.Metadata

import org.apache.spark.sql.catalyst.util.IntervalUtils
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}

/**
 * A table property of the table format, stored in the table's metadata under `key`.
 *
 * @param defaultValue the value read when the table does not set the property.
 * @param fromString parses the stored string.
 * @param validationFunction whether a parsed value is allowed.
 * @param helpMessage what the value must be, for error messages.
 */
case class DeltaConfig[T](
    key: String,
    defaultValue: String,
    fromString: String => T,
    validationFunction: T => Boolean,
    helpMessage: String) {

  /** The value of the property in `metadata`, or the default when the table does not set it. */
  def fromMetaData(metadata: Metadata): T =
    fromString(metadata.configuration.getOrElse(key, defaultValue))

  /** The session setting that gives new tables this property by default. */
  def defaultTablePropertyKey: String =
    "spark.databricks.delta.properties.defaults." + key.stripPrefix("delta.")
}

/**
 * The table properties of the table format; each key is `delta.` and the name given.
 */
trait DeltaConfigsBase {

  /** The properties built so far, by key. */
  private val entries = scala.collection.mutable.LinkedHashMap[String, DeltaConfig[_]]()

  /** Builds the property `delta.<key>`. */
  protected def buildConfig[T](
      key: String,
      defaultValue: String,
      fromString: String => T,
      validationFunction: T => Boolean,
      helpMessage: String): DeltaConfig[T] = {
    val config =
      DeltaConfig(s"delta.$key", defaultValue, fromString, validationFunction, helpMessage)
    entries(config.key) = config
    config
  }

  /**
   * Checks the values that `configurations` gives to properties of the table format: each must
   * parse and be allowed, else an [[IllegalArgumentException]] tells what the value must be.
   */
  def validateConfigurations(configurations: Map[String, String]): Unit =
    configurations.foreach { case (key, value) =>
      entries.get(key).foreach { config =>
        val valid = try {
          validate(config, value)
        } catch {
          case _: IllegalArgumentException => false
        }
        if (!valid) {
          throw DeltaErrors.invalidTablePropertyException(key, value, config.helpMessage)
        }
      }
    }

  /**
   * The properties of a new table: the values that the session gives new tables by default (see
   * [[DeltaConfig.defaultTablePropertyKey]]), with `tableConf` over them.
   */
  def withSessionDefaults(sqlConf: SQLConf, tableConf: Map[String, String]): Map[String, String] =
    entries.values.flatMap { config =>
      Option(sqlConf.getConfString(config.defaultTablePropertyKey, null)).map(config.key -> _)
    }.toMap ++ tableConf

  /** Whether `value` parses to a value that `config` allows. */
  private def validate[T](config: DeltaConfig[T], value: String): Boolean =
    config.validationFunction(config.fromString(value))

  /** Parses an interval such as `interval 7 days`. */
  def parseCalendarInterval(s: String): CalendarInterval =
    IntervalUtils.stringToInterval(UTF8String.fromString(s))

  /** The milliseconds of an interval of days and time, which has no months. */
  def getMilliSeconds(i: CalendarInterval): Long = {
    assert(i.months == 0, s"The interval $i has months, which have no fixed length.")
    i.days * 24L * 60 * 60 * 1000 + i.microseconds / 1000
  }

  /** The isolation level that the table's writes commit with. */
  val ISOLATION_LEVEL: DeltaConfig[IsolationLevel]

  /** How many commits lie between two checkpoints. */
  val CHECKPOINT_INTERVAL = buildConfig[Int](
    "checkpointInterval",
    "10",
    _.toInt,
    _ > 0,
    "needs to be a positive integer.")

  /** Whether the table records its change data feed. */
  val CHANGE_DATA_FEED = buildConfig[Boolean](
    "enableChangeDataFeed",
    "false",
    _.toBoolean,
    _ => true,
    "needs to be a boolean.")

  /** How long the table's sample files are kept before they are deleted as stale. */
  val SAMPLE_RETENTION = buildConfig[CalendarInterval](
    "sampleRetentionDuration",
    "interval 7 days",
    parseCalendarInterval,
    i => i.months == 0 && getMilliSeconds(i) >= 0,
    "needs to be provided as a calendar interval such as '2 weeks'. Months and years are not " +
      "accepted.")

  /** Whether checkpoints write the file statistics as a struct column. */
  val CHECKPOINT_WRITE_STATS_AS_STRUCT = buildConfig[Boolean](
    "checkpoint.writeStatsAsStruct",
    "false",
    _.toBoolean,
    _ => true,
    "needs to be a boolean.")

  /** Whether checkpoints write the file statistics as a JSON string. */
  val CHECKPOINT_WRITE_STATS_AS_JSON = buildConfig[Boolean](
    "checkpoint.writeStatsAsJson",
    "true",
    _.toBoolean,
    _ => true,
    "needs to be a boolean.")

  /** How many of the table's first columns get file statistics; -1 for all of them. */
  val DATA_SKIPPING_NUM_INDEXED_COLS = buildConfig[Int](
    "dataSkippingNumIndexedCols",
    "32",
    _.toInt,
    _ >= -1,
    "needs to be larger than or equal to -1.")

  /** Whether the new files of the table go under directories of random names. */
  val RANDOMIZE_FILE_PREFIXES = buildConfig[Boolean](
    "randomizeFilePrefixes",
    "false",
    _.toBoolean,
    _ => true,
    "needs to be a boolean.")

  /** The number of characters of the random directory names of the table's new files. */
  val RANDOM_PREFIX_LENGTH = buildConfig[Int](
    "randomPrefixLength",
    "2",
    _.toInt,
    _ > 0,
    "needs to be greater than 0.")

  /** Whether commands on the table may mark rows deleted with deletion vectors. */
  val ENABLE_DELETION_VECTORS_CREATION = buildConfig[Boolean](
    "enableDeletionVectors",
    "false",
    _.toBoolean,
    _ => true,
    "needs to be a boolean.")
}

object DeltaConfigs extends DeltaConfigsEdge
