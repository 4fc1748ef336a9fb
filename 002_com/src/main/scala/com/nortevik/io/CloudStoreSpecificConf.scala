package com.nortevik.io

import java.util.Locale

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

/**
 * Settings that depend on the cloud store a path lives on.
 */
object CloudStoreSpecificConf {

  /** The cloud stores that paths are told apart by. */
  object CloudStore extends Enumeration {
    val S3, AZURE, GCS, OTHER = Value
  }

  /** The cloud store of `path`, by the scheme of its qualified form. */
  def getCloudStore(path: Path, hadoopConf: Configuration): CloudStore.Value = {
    val scheme = Option(path.getFileSystem(hadoopConf).makeQualified(path).toUri.getScheme)
      .map(_.toLowerCase(Locale.ROOT))
      .getOrElse("")
    scheme match {
      case "s3" | "s3a" | "s3n" => CloudStore.S3
      case "abfs" | "abfss" | "wasb" | "wasbs" | "adl" => CloudStore.AZURE
      case "gs" => CloudStore.GCS
      case _ => CloudStore.OTHER
    }
  }

  /**
   * Applies the settings given for the cloud store of `path`: each `<store>.<key>` setting of
   * `hadoopConf` (store in lower case, e.g. `s3.fs.s3a.connection.maximum`) is set as `<key>`.
   */
  def setConfs(path: Path, hadoopConf: Configuration): Unit = {
    val prefix = getCloudStore(path, hadoopConf).toString.toLowerCase(Locale.ROOT) + "."
    hadoopConf.getPropsWithPrefix(prefix).forEach((key, value) => hadoopConf.set(key, value))
  }
}
