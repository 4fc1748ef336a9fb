// Stand-in for the private Spark fork, which made ParquetFileFormat.readParquetFootersInParallel
// public. Stock Spark 3.4 keeps it private[parquet]; callers outside Spark's packages import
// `org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormatEdge => ParquetFileFormat}`.
// The fork also added canUseDatabricksVectorizedReader: whether the runtime's vectorized reader
// (DatabricksVectorizedParquetRecordReader) reads a schema.
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileStatus
import org.apache.parquet.hadoop.Footer

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{ArrayType, AtomicType, DataType, MapType, StructType}

object ParquetFileFormatEdge {
  def readParquetFootersInParallel(
      conf: Configuration,
      partFiles: Seq[FileStatus],
      ignoreCorruptFiles: Boolean): Seq[Footer] =
    ParquetFileFormat.readParquetFootersInParallel(conf, partFiles, ignoreCorruptFiles)

  /**
   * Whether the runtime's vectorized reader reads `schema` under `conf`: Spark's vectorized reader
   * and the runtime's are on, and the reader reads every column of the schema.
   */
  def canUseDatabricksVectorizedReader(conf: SQLConf, schema: StructType): Boolean =
    conf.parquetVectorizedReaderEnabled &&
      conf.getConf(DatabricksSQLConf.DATABRICKS_PARQUET_VECTORIZED_READER_ENABLED) &&
      canUseDatabricksVectorizedReader(schema)

  /** Whether the runtime's vectorized reader reads every column (nested or not) of `schema`. */
  def canUseDatabricksVectorizedReader(schema: StructType): Boolean =
    schema.forall(f => isReadable(f.dataType))

  private def isReadable(dataType: DataType): Boolean = dataType match {
    case s: StructType => s.forall(f => isReadable(f.dataType))
    case a: ArrayType => isReadable(a.elementType)
    case m: MapType => isReadable(m.keyType) && isReadable(m.valueType)
    case _: AtomicType => true
    case _ => false
  }
}
