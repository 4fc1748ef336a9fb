package com.nortevik.spark.util

import java.net.URI
import java.util.Locale

import scala.util.control.NonFatal

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

/**
 * Resolves DBFS paths to the storage paths behind them, through the DBFS file system that the
 * Hadoop configuration names for the `dbfs` scheme (loaded by name): the path that file system
 * resolves the DBFS path to.
 */
object DbfsReflectionUtils {

  /**
   * The storage path behind `uri`: a path of another scheme is itself, a DBFS path the path its
   * file system resolves it to. None when the DBFS path can't be resolved, e.g. when no DBFS file
   * system is configured.
   */
  def resolveDbfsPath(uri: URI, hadoopConf: Configuration): Option[URI] = {
    if (!Option(uri.getScheme).exists(_.toLowerCase(Locale.ROOT) == "dbfs")) {
      Some(uri)
    } else {
      try {
        val path = new Path(uri)
        Some(path.getFileSystem(hadoopConf).resolvePath(path).toUri)
      } catch {
        case NonFatal(_) => None
      }
    }
  }
}
