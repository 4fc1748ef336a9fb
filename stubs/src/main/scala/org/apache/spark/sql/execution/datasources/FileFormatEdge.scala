// Stand-in for a member that the private Spark fork added to FileFormat: whether the format's
// vectorized reader can hand out dictionary-encoded vectors to the native engine. Stock formats
// have no such reader, so the answer is false. Callers import
// `org.apache.spark.sql.execution.datasources.FileFormatEdge._`.
package org.apache.spark.sql.execution.datasources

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
