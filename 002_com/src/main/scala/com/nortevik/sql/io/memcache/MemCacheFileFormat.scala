/*
 * Keeps written data as columnar batches in a process-wide map keyed by committed file path, so a
 * later read of that path serves the batches directly. Writers look up or create the entry for
 * their key and append to its shared batch list; readers look up the listed path, check its schema
 * and return its batches narrowed to the required columns. Entries stay until cleanup closes every
 * batch and empties the map.
 */
package com.nortevik.sql.io.memcache

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.mapreduce.{Job, TaskAttemptContext}
import org.apache.hadoop.mapreduce.lib.output.{FileOutputCommitter, FileOutputFormat}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{FileFormat, OutputWriter, OutputWriterFactory, PartitionedFile}
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.{DataSourceRegister, Filter}
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * A file format that stores the written data in an in-memory concurrent hash map.
 */
class MemCacheFileFormat extends FileFormat with DataSourceRegister {

  override def shortName(): String = "memcache"

  override def inferSchema(
      sparkSession: SparkSession,
      options: Map[String, String],
      files: Seq[FileStatus]): Option[StructType] =
    // Takes the schema from the first listed file's cached entry, yielding None when that path has
    // no entry; the call expects a non-empty file list.
    MemCacheFileFormat.cached.get(files.head.getPath.toString).map(_.schema)

  def nativeDictionarySupport(
      requiredSchema: StructType,
      partitionSchema: StructType,
      sqlConf: SQLConf): Boolean = {
    true
  }

  /**
   * A cached path holds whole batches with no byte offsets, so each file is read as one split.
   */
  override def isSplitable(
      sparkSession: SparkSession,
      options: Map[String, String],
      path: Path): Boolean = false

  override def vectorTypes(
      requiredSchema: StructType,
      partitionSchema: StructType,
      sqlConf: SQLConf): Option[Seq[String]] = {
    val typ = classOf[OffHeapColumnVector].getName
    // One class name per output column, required then partition columns; 3 required and 0
    // partition columns give three OffHeapColumnVector entries.
    Option(Seq.fill(requiredSchema.fields.length + partitionSchema.fields.length)(typ))
  }

  override def prepareWrite(
      sparkSession: SparkSession,
      job: Job,
      options: Map[String, String],
      dataSchema: StructType): OutputWriterFactory = {
    // Rows per cached batch, 4096 by default; a non-numeric option fails in toInt.
    val batchSize = options.getOrElse("batchSize", "4096").toInt
    new OutputWriterFactory {
      override def getFileExtension(context: TaskAttemptContext): String = {
        ".memcache"
      }

      override def newInstance(
          path: String,
          dataSchema: StructType,
          context: TaskAttemptContext): OutputWriter = {

        // The entry is keyed by the path the file is committed to, which the readers list: a file
        // written under the task attempt's work path lands at the same place under the output.
        val output = FileOutputFormat.getOutputPath(context)
        val workPath = FileOutputCommitter.getTaskAttemptPath(context, output).toUri
        val key = new Path(output, new Path(workPath.relativize(new Path(path).toUri))).toString
        val newEntry = MemCacheFileFormat.CachedEntry(dataSchema, new ArrayBuffer())
        // putIfAbsent returns the earlier entry when one exists, so all writers with the same key
        // append to one buffer and the first writer's schema is kept.
        val buffer = MemCacheFileFormat.cached.putIfAbsent(key, newEntry).getOrElse(newEntry).data
        new MemCacheOutputWriter(path, dataSchema, batchSize, buffer, context)
      }
    }
  }

  override def supportBatch(sparkSession: SparkSession, dataSchema: StructType): Boolean = {
    true
  }

  override def buildReaderWithPartitionValues(
      sparkSession: SparkSession,
      dataSchema: StructType,
      partitionSchema: StructType,
      requiredSchema: StructType,
      filters: Seq[Filter],
      options: Map[String, String],
      hadoopConf: Configuration): PartitionedFile => Iterator[InternalRow] = {
    require(partitionSchema.isEmpty, "This data source does not support partitions.")
    (file: PartitionedFile) => {
      val path = file.toPath.toString
      // Lookup by apply throws if this path was never written in this process.
      require(DataType.equalsIgnoreNullability(dataSchema, MemCacheFileFormat.cached(path).schema),
        s"cached schema is ${MemCacheFileFormat.cached(path).schema} but got reader for $dataSchema")

      // Maps required fields to cached positions by name: required (b) against cached (a, b, c)
      // gives Seq(1).
      val colIdx: Seq[Int] = requiredSchema.map(field =>
        MemCacheFileFormat.cached(path).schema.fieldIndex(field.name))
      // The cast holds because supportBatch is true, so Spark consumes these elements as
      // ColumnarBatch.
      MemCacheFileFormat.cached(path).data.iterator.map { batch =>
        val ret = new ColumnarBatch(colIdx.map(batch.column).toArray)
        ret.setNumRows(batch.numRows)
        ret
      }.asInstanceOf[Iterator[InternalRow]]
    }
  }
}

object MemCacheFileFormat {
  case class CachedEntry(schema: StructType, data: ArrayBuffer[ColumnarBatch])

  val cached = new ConcurrentHashMap[String, CachedEntry]().asScala

  /**
   * Batches handed to readers wrap these same vectors, so nothing read earlier may be used after
   * this.
   */
  def cleanup(): Unit = {
    cached.foreach { case (_, entry) =>
      for (batch <- entry.data) {
        batch.close()
      }
    }
    cached.clear()
  }
}
