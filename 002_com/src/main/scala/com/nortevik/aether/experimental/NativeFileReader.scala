package com.nortevik.aether.experimental

import com.nortevik.photon.NativeColumnBatchIterator
import org.apache.spark.sql.types.{LongType, MapType, StringType, StructField, StructType}

/**
 * A file reader that Photon uses to fetch external files from within the C++ code. This lets us
 * divide any file-based source into two logical layers: The outer Photon C++ layer, whose duty
 * is managing the transfer of bytes between Photon and non-Photon nodes via a columnar format;
 * and an inner layer, which manages opening, prefetching, and parsing external files of a
 * certain type.
 */
trait NativeFileReader {
  def needsPrefetch(): Boolean

  /**
   * The column batch listing the files is passed as a native pointer held in a Long.
   */
  def prefetch(filesNativeColBatchPtr: Long): Unit

  def finishPrefetching(): Unit

  def getIterator(): NativeColumnBatchIterator

  def close(): Unit
}

object NativeFileReader {
  /**
   * Per-file metadata: partition values as a string-to-string map, path and basePath as strings,
   * and start, length, modificationTime and fileSize as Longs.
   */
  val metadataSchema = StructType(Seq(
    StructField("partitionValues", MapType(StringType, StringType)),
    StructField("path", StringType),
    StructField("start", LongType),
    StructField("length", LongType),
    StructField("modificationTime", LongType),
    StructField("fileSize", LongType),
    StructField("basePath", StringType)))
}
