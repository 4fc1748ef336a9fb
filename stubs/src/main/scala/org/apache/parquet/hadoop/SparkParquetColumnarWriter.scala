// Stand-in for SparkParquetColumnarWriter, a class of the private Parquet fork: a Parquet file
// writer that hands out one column writer per leaf column, so that rows are written straight to
// the columns instead of through a record consumer. Built here from stock parquet-hadoop's file
// writer, page store and column store, as its own record writer uses them.
package org.apache.parquet.hadoop

import scala.collection.JavaConverters._

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.column.{ColumnDescriptor, ColumnWriteStore, ColumnWriter, ParquetProperties}
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.hadoop.util.HadoopOutputFile
import org.apache.parquet.schema.MessageType

/**
 * Writes the Parquet file `file` with the given schema. Callers write each row's values through
 * `writers` (one per entry of `writerDescriptors`, in that order) and call `afterWrite` after each
 * row; a row group is flushed when the buffered data reaches the configured block size, and
 * `close` flushes the last one and writes the footer with `extraMetaData`.
 */
class SparkParquetColumnarWriter(
    val file: String,
    schema: MessageType,
    extraMetaData: Map[String, String],
    conf: Configuration,
    compressionCodecName: CompressionCodecName,
    writerDescriptors: Array[ColumnDescriptor]) {

  private val rowGroupSize = ParquetOutputFormat.getLongBlockSize(conf)

  private val props = ParquetProperties.builder()
    .withPageSize(ParquetOutputFormat.getPageSize(conf))
    .withDictionaryPageSize(ParquetOutputFormat.getDictionaryPageSize(conf))
    .withDictionaryEncoding(ParquetOutputFormat.getEnableDictionary(conf))
    .withWriterVersion(ParquetOutputFormat.getWriterVersion(conf))
    .build()

  private val fileWriter = new ParquetFileWriter(
    HadoopOutputFile.fromPath(new Path(file), conf), schema, ParquetFileWriter.Mode.CREATE,
    rowGroupSize, ParquetWriter.MAX_PADDING_SIZE_DEFAULT)
  fileWriter.start()

  private val codecFactory = new CodecFactory(conf, props.getPageSizeThreshold)
  private val compressor = codecFactory.getCompressor(compressionCodecName)

  private var pageStore: ColumnChunkPageWriteStore = _
  private var columnStore: ColumnWriteStore = _
  private var columnWriters: Array[ColumnWriter] = _
  private var recordCount = 0L

  initStore()

  private def initStore(): Unit = {
    pageStore = new ColumnChunkPageWriteStore(compressor, schema, props.getAllocator,
      props.getColumnIndexTruncateLength, props.getPageWriteChecksumEnabled)
    columnStore = props.newColumnWriteStore(schema, pageStore)
    columnWriters = writerDescriptors.map(columnStore.getColumnWriter)
  }

  /** The column writers of the current row group, in the order of `writerDescriptors`. */
  def writers: Array[ColumnWriter] = columnWriters

  /** Ends the current row, and flushes the row group once it holds a block's worth of data. */
  def afterWrite(): Unit = {
    columnStore.endRecord()
    recordCount += 1
    // The buffered size is summed over all columns, so it is only checked every 100 rows.
    if (recordCount % 100 == 0 && columnStore.getBufferedSize >= rowGroupSize) {
      flushRowGroup()
      initStore()
    }
  }

  private def flushRowGroup(): Unit = {
    if (recordCount > 0) {
      fileWriter.startBlock(recordCount)
      columnStore.flush()
      pageStore.flushToFileWriter(fileWriter)
      fileWriter.endBlock()
      recordCount = 0
    }
    columnStore.close()
  }

  /** Flushes the last row group and writes the footer. */
  def close(): Unit = {
    try {
      flushRowGroup()
      fileWriter.end(extraMetaData.asJava)
    } finally {
      codecFactory.release()
    }
  }
}
