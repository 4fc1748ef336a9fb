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

/**
 * The fork's ParquetFileFormat.setHadoopConfs and addFileSplitsToInputMetrics. Callers import
 * `org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormatObjectEdge._`.
 */
object ParquetFileFormatObjectEdge {
  implicit class ParquetFileFormatObjectEdgeOps(companion: ParquetFileFormat.type) {
    /**
     * Sets in `hadoopConf` what a Parquet read of `requiredSchema` takes, as
     * `ParquetFileFormat.buildReaderWithPartitionValues` sets it.
     */
    def setHadoopConfs(
        sparkSession: org.apache.spark.sql.SparkSession,
        requiredSchema: StructType,
        hadoopConf: Configuration,
        options: Map[String, String],
        dataSchema: StructType): Unit = {
      val sqlConf = sparkSession.sessionState.conf
      hadoopConf.set(
        org.apache.parquet.hadoop.ParquetInputFormat.READ_SUPPORT_CLASS,
        classOf[ParquetReadSupport].getName)
      hadoopConf.set(ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA, requiredSchema.json)
      hadoopConf.set(ParquetWriteSupport.SPARK_ROW_SCHEMA, requiredSchema.json)
      hadoopConf.set(SQLConf.SESSION_LOCAL_TIMEZONE.key, sqlConf.sessionLocalTimeZone)
      hadoopConf.setBoolean(
        SQLConf.NESTED_SCHEMA_PRUNING_ENABLED.key, sqlConf.nestedSchemaPruningEnabled)
      hadoopConf.setBoolean(SQLConf.CASE_SENSITIVE.key, sqlConf.caseSensitiveAnalysis)
      hadoopConf.setBoolean(SQLConf.PARQUET_BINARY_AS_STRING.key, sqlConf.isParquetBinaryAsString)
      hadoopConf.setBoolean(
        SQLConf.PARQUET_INT96_AS_TIMESTAMP.key, sqlConf.isParquetINT96AsTimestamp)
    }

    /**
     * Adds the split of `file` to the input metrics of the task. Stock input metrics keep no
     * file splits, so nothing is added.
     */
    def addFileSplitsToInputMetrics(
        file: org.apache.spark.sql.execution.datasources.PartitionedFile,
        taskContext: Option[org.apache.spark.TaskContext],
        hadoopAttemptContext: org.apache.hadoop.mapreduce.TaskAttemptContext,
        consistentFileSplittingEnabled: Boolean): Unit = ()
  }
}
