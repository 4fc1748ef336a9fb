package com.nortevik.sql

import org.apache.spark.sql.types.Metadata

/**
 * A typed setting read from string options (data source options, table properties) or from the
 * metadata of a field, with a default for when it is absent.
 */
case class ConfigEntry[T](
    key: String,
    default: T,
    fromString: String => T,
    fromMetadata: (Metadata, String) => T) {

  /** The value set in `options`, if any. */
  def get(options: Map[String, String]): Option[T] = options.get(key).map(fromString)

  /** The value set in `metadata`, if any. */
  def get(metadata: Metadata): Option[T] =
    if (metadata.contains(key)) Some(fromMetadata(metadata, key)) else None

  /** The value set in `metadata`, or the default. */
  def apply(metadata: Metadata): T = get(metadata).getOrElse(default)
}

object ConfigEntry {
  def booleanConf(key: String, default: Boolean): ConfigEntry[Boolean] =
    ConfigEntry(key, default, _.toBoolean, _.getBoolean(_))

  def doubleConf(key: String, default: Double): ConfigEntry[Double] =
    ConfigEntry(key, default, _.toDouble, _.getDouble(_))

  def longConf(key: String, default: Long): ConfigEntry[Long] =
    ConfigEntry(key, default, _.toLong, _.getLong(_))
}
