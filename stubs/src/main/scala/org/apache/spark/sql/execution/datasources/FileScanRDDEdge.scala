// Stand-in for the private Spark fork's FileScanRDD.defaultFileNotFoundHint, the hint added to
// the error of a file that a scan no longer finds. Callers import
// `org.apache.spark.sql.execution.datasources.{FileScanRDDEdge => FileScanRDD}`.
package org.apache.spark.sql.execution.datasources

object FileScanRDDEdge {
  /** The hint stock Spark gives when a file listed for a scan is gone when it is read. */
  val defaultFileNotFoundHint: String =
    "It is possible the underlying files have been updated. You can explicitly invalidate the " +
      "cache in Spark by running 'REFRESH TABLE tableName' command in SQL or by recreating the " +
      "Dataset/DataFrame involved."
}
