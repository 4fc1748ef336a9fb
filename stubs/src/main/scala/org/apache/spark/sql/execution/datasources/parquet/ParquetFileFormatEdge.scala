// Stand-in for the private Spark fork, which made ParquetFileFormat.readParquetFootersInParallel
// public. Stock Spark 3.4 keeps it private[parquet]; callers outside Spark's packages import
// `org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormatEdge => ParquetFileFormat}`.
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileStatus
import org.apache.parquet.hadoop.Footer

object ParquetFileFormatEdge {
  def readParquetFootersInParallel(
      conf: Configuration,
      partFiles: Seq[FileStatus],
      ignoreCorruptFiles: Boolean): Seq[Footer] =
    ParquetFileFormat.readParquetFootersInParallel(conf, partFiles, ignoreCorruptFiles)
}
