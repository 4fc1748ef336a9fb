package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader
import com.nortevik.sql.io.parquet.ParquetReaderConfiguration
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.mapreduce.{JobID, TaskAttemptID, TaskID, TaskType}
import org.apache.hadoop.mapreduce.lib.input.FileSplit
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl

import org.apache.spark.TaskContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{FileFormat, PartitionedFile}
import org.apache.spark.sql.execution.datasources.RecordReaderIterator
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormat, ParquetReadSupport}
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormatEdge
import org.apache.spark.sql.execution.vectorized.{OffHeapColumnVector, OnHeapColumnVector}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.SerializableConfiguration

/**
 * The Parquet file format of the table whose metadata is `metadata`: the table's data files are
 * plain Parquet files. They are read with the runtime's vectorized reader
 * ([[DatabricksVectorizedParquetRecordReader]]) when it can read the columns, and as Spark's
 * Parquet format reads them otherwise. `deltaLog`, the table's log, knows the files' base row ids.
 */
class DeltaParquetFileFormat(
    val metadata: Metadata,
    @transient deltaLog: Option[DeltaLog] = None) extends ParquetFileFormat {

  /**
   * How the data files name the table's columns: the table maps no column names, so they use the
   * logical ones.
   */
  val columnMappingMode: DeltaColumnMappingMode = NoMapping

  /** The table schema that the data files' columns are matched against. */
  val referenceSchema: StructType = metadata.schema

  /**
   * The schema as the data files name its columns under `columnMappingMode`: with no mapping, the
   * schema as given.
   */
  def prepareSchema(inputSchema: StructType): StructType = inputSchema

  private def useDatabricksReader(sqlConf: SQLConf, requiredSchema: StructType) =
    ParquetFileFormatEdge.canUseDatabricksVectorizedReader(sqlConf, requiredSchema)

  /** The runtime's reader puts partition values into the same kind of vector as the columns. */
  override def vectorTypes(
      requiredSchema: StructType,
      partitionSchema: StructType,
      sqlConf: SQLConf): Option[Seq[String]] = {
    if (!useDatabricksReader(sqlConf, requiredSchema)) {
      return super.vectorTypes(requiredSchema, partitionSchema, sqlConf)
    }
    val vectorClass = if (sqlConf.offHeapColumnVectorEnabled) {
      classOf[OffHeapColumnVector].getName
    } else {
      classOf[OnHeapColumnVector].getName
    }
    Some(Seq.fill(requiredSchema.length + partitionSchema.length)(vectorClass))
  }

  override def buildReaderWithPartitionValues(
      sparkSession: SparkSession,
      dataSchema: StructType,
      partitionSchema: StructType,
      requiredSchema: StructType,
      filters: Seq[Filter],
      options: Map[String, String],
      hadoopConf: Configuration): PartitionedFile => Iterator[InternalRow] = {
    if (!useDatabricksReader(sparkSession.sessionState.conf, requiredSchema)) {
      return super.buildReaderWithPartitionValues(sparkSession, dataSchema, partitionSchema,
        requiredSchema, filters, options, hadoopConf)
    }
    val sqlConf = sparkSession.sessionState.conf
    hadoopConf.set(ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA, requiredSchema.json)
    hadoopConf.setBoolean(SQLConf.CASE_SENSITIVE.key, sqlConf.caseSensitiveAnalysis)
    val broadcastedHadoopConf =
      sparkSession.sparkContext.broadcast(new SerializableConfiguration(hadoopConf))
    val capacity = sqlConf.parquetVectorizedReaderBatchSize
    val enableOffHeapColumnVector = sqlConf.offHeapColumnVectorEnabled
    val datetimeRebaseMode = sqlConf.getConf(SQLConf.PARQUET_REBASE_MODE_IN_READ).toString
    val int96RebaseMode = sqlConf.getConf(SQLConf.PARQUET_INT96_REBASE_MODE_IN_READ).toString
    // The scan tells whether it takes batches, as it does to Spark's Parquet format.
    val returningBatch = options.get(FileFormat.OPTION_RETURNING_BATCH).contains("true")
    // The reader numbers the rows whose row id the file does not store from the file's base row
    // id. A file keeps its base row id, so the latest snapshot knows those of older versions too.
    val baseRowIds = if (requiredSchema.exists(RowId.RowIdMetadataAttribute.isRowIdColumn)) {
      deltaLog.map(_.unsafeVolatileSnapshot.baseRowIds).getOrElse(Map.empty[String, Long])
    } else {
      Map.empty[String, Long]
    }

    (file: PartitionedFile) => {
      val split = new FileSplit(file.toPath, file.start, file.length, Array.empty[String])
      val attemptId = new TaskAttemptID(new TaskID(new JobID(), TaskType.MAP, 0), 0)
      val hadoopAttemptContext =
        new TaskAttemptContextImpl(broadcastedHadoopConf.value.value, attemptId)
      val reader = new DatabricksVectorizedParquetRecordReader(
        null, datetimeRebaseMode, int96RebaseMode, enableOffHeapColumnVector, capacity,
        new ParquetReaderConfiguration(false, false))
      val iter = new RecordReaderIterator(reader)
      Option(TaskContext.get()).foreach(_.addTaskCompletionListener[Unit](_ => iter.close()))
      try {
        reader.initialize(split, hadoopAttemptContext)
        // -1: the file has no base row id, and the reader numbers none of its rows.
        reader.baseRowId = Long.box(baseRowIds.getOrElse(file.toPath.toUri.toString, -1L))
        reader.initBatch(partitionSchema, file.partitionValues)
        if (returningBatch) reader.enableReturningBatches()
        iter.asInstanceOf[Iterator[InternalRow]]
      } catch {
        case e: Throwable =>
          iter.close()
          throw e
      }
    }
  }
}
