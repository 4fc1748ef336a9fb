/*
 * Resolves the default Hadoop file system's scheme from the active session's config, then
 * SparkEnv's, then the Hadoop configuration, rejecting any other form.
 */
package com.nortevik.sql.managedcatalog

import org.apache.spark.SparkEnv
import org.apache.spark.deploy.{SparkHadoopUtilEdge => SparkHadoopUtil}
import org.apache.spark.sql.SparkSession

/**
 * Helpers for extracting the default file system name for UC operations
 */
trait UCFileSystemHelper {

  /**
   * Return the default FS name.
   */
  def defaultFsName: String = {
    val defaultFsNameKey = "fs.default.name"
    val defaultFsNamePattern = """([a-zA-Z0-9]+):///""".r
    val defaultFsName =
      SparkSession.getActiveSession
        .flatMap(_.conf.getOption(s"spark.hadoop.$defaultFsNameKey"))
        .orElse(
          Option(SparkEnv.get)
            .flatMap(_.conf.getOption(s"spark.hadoop.$defaultFsNameKey")))
        .getOrElse(SparkHadoopUtil.get.conf.get(defaultFsNameKey))
    defaultFsName match {
      case defaultFsNamePattern(name) => name
      // Values with an authority or path raise an error.
      case x => throw ManagedCatalogErrors.defaultFileSchemeNotSupported(x)
    }
  }
}
