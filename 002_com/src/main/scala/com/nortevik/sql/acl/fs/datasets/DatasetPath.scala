/*
 * Decides whether a path string is the dbfs databricks-datasets root or lies under it, giving a
 * scheme-less path the dbfs root first.
 */
package com.nortevik.sql.acl.fs.datasets

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession

object DatasetPath {

  val scheme = "dbfs"
  val prefix = "databricks-datasets"

  def isDatasetPath(pathStr: String): Boolean = {
    val path = new Path(pathStr)
    val pathWithScheme =
      try {
        SparkSession.active.sharedState.unityCatalogUtils.normalizePath(path)
      } catch {
        case _: IllegalStateException =>
          Option(path.toUri.getScheme).map(_ => path).getOrElse(new Path(s"$scheme:/", path).toString)
      }

    val pathSchemeStr = pathWithScheme.toString
    // Requiring an exact match or a trailing slash keeps a sibling such as
    // dbfs:/databricks-datasets2 from matching.
    pathSchemeStr == s"$scheme:/$prefix" || pathSchemeStr.startsWith(s"$scheme:/$prefix/")
  }
}
