package com.nortevik.sql.io.skipping

import java.io.ByteArrayOutputStream

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{OutputWriter, OutputWriterFactory}
import org.apache.spark.sql.execution.datasources.parquet.ParquetWriteSupport
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.sketch.BloomFilter

/**
 * Writes each data file through `dataWriterFactory` and, when the file is closed, its index: one
 * row holding a Bloom Filter of each indexed column's values, written through
 * `indexWriterFactory` at [[BloomFilterFileFormat.indexPath]].
 *
 * @param bloomFilterSchema The indexed columns, by URL encoded name.
 */
class BloomFilterWriterFactory(
    bloomFilterSchema: StructType,
    parameters: BloomFilterFileFormat.Parameters,
    indexWriterFactory: OutputWriterFactory,
    dataWriterFactory: OutputWriterFactory)
  extends OutputWriterFactory {

  override def getFileExtension(context: TaskAttemptContext): String =
    dataWriterFactory.getFileExtension(context)

  override def newInstance(
      path: String,
      dataSchema: StructType,
      context: TaskAttemptContext): OutputWriter = {
    val dataWriter = dataWriterFactory.newInstance(path, dataSchema, context)
    val updaters = BloomFilterFileFormat.createUpdaters(bloomFilterSchema, dataSchema)
    val bloomFilters = updaters.map { updater =>
      if (updater == null) null else BloomFilter.create(parameters.numItemsPerFile, parameters.fpp)
    }

    new OutputWriter {
      override def write(row: InternalRow): Unit = {
        dataWriter.write(row)
        var i = 0
        while (i < updaters.length) {
          if (updaters(i) != null) {
            updaters(i)(row, bloomFilters(i))
          }
          i += 1
        }
      }

      override def close(): Unit = {
        dataWriter.close()
        // A filter fuller than the maximum expected false positive probability cannot skip enough
        // files to be worth reading, so it is left out (null), as is one that has no updater.
        val serialized: Seq[Any] = bloomFilters.map { bloomFilter =>
          if (bloomFilter == null || bloomFilter.expectedFpp() > parameters.maxExpectedFpp) {
            null
          } else {
            val out = new ByteArrayOutputStream()
            bloomFilter.writeTo(out)
            out.toByteArray
          }
        }
        // The data writer's job conf holds the data schema; the index is written with its own.
        val indexSchema = BloomFilterFileFormat.createIndexSchema(bloomFilterSchema)
        val indexConf = new Configuration(context.getConfiguration)
        ParquetWriteSupport.setSchema(indexSchema, indexConf)
        val indexWriter = indexWriterFactory.newInstance(
          new Path(BloomFilterFileFormat.indexPath(new Path(path))).toString,
          indexSchema,
          new TaskAttemptContextImpl(indexConf, context.getTaskAttemptID))
        try {
          indexWriter.write(InternalRow(InternalRow.fromSeq(serialized)))
        } finally {
          indexWriter.close()
        }
      }

      override def path(): String = dataWriter.path()
    }
  }
}
