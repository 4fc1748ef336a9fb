// Stand-in for a member that the private Spark fork added to FileFormat: whether the format's
// vectorized reader can hand out dictionary-encoded vectors to the native engine. Stock formats
// have no such reader, so the answer is false. Callers import
// `org.apache.spark.sql.execution.datasources.FileFormatEdge._`.
// Also the fork's FileFormat.redactIdbfsPathIfNeeded / redactIdbfsFileNameIfNeeded and the name of
// the row index filter id metadata column, FILE_ROW_INDEX_FILTER_ID (FileFormatObjectEdgeOps).
package org.apache.spark.sql.execution.datasources

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

object FileFormatEdge {
  implicit class FileFormatEdgeOps(format: FileFormat) {
    def nativeDictionarySupport(
        requiredSchema: StructType,
        partitionSchema: StructType,
        sqlConf: SQLConf): Boolean = false
  }
}

object FileFormatObjectEdge {
  /** The file metadata column of the id of the row index filter of a file. */
  val FILE_ROW_INDEX_FILTER_ID = "row_index_filter_id"

  implicit class FileFormatObjectEdgeOps(companion: FileFormat.type) {
    def FILE_ROW_INDEX_FILTER_ID: String = FileFormatObjectEdge.FILE_ROW_INDEX_FILTER_ID

    /** The path as it may be shown: an `idbfs` path without its authority. */
    def redactIdbfsPathIfNeeded(path: Path): String =
      if (path.toUri.getScheme == "idbfs") s"idbfs://${path.toUri.getPath}" else path.toString

    /** The file name of the path, shown as it is: a file name holds no authority. */
    def redactIdbfsFileNameIfNeeded(path: Path): String = path.getName
  }
}
