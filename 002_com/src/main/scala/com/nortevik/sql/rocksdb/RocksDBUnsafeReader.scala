/*
 * Exposes the key/value entries of RocksDB SST files as Spark rows for one partition. Each file is
 * copied from its Hadoop file system into a per-partition temp directory and opened with an
 * SstFileReader. Each file's entries become rows of key, value and a per-file metadata row. The
 * per-file iterators are chained lazily, and their native handles are freed by close().
 */
package com.nortevik.sql.rocksdb

import java.io.File

import scala.collection.mutable.ArrayBuffer

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.unity.SAMRegistry

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.util.{UtilsEdge => Utils}

import org.rocksdb._

/** Unsafe reader that returns the key/value rows of the given RocksDB SST files. */
class RocksDBUnsafeReader(fileLocations: Seq[String], partitionId: Int, hadoopConf: Configuration)
  extends PartitionReader[InternalRow] with DatabricksLogging {
  import org.apache.spark.sql.util.ScalaExtensions._

  // The RocksDB native library must be loaded before any org.rocksdb object is created below.
  RocksDB.loadLibrary()

  /**
   * Working directory to download the files to.
   * Local copies are named <partitionId>_<fileId>.<extension>
   */
  private val workingDir = Utils.createTempDir("rocksdb-unsafe-scan-work",
    s"partitionId=$partitionId")
  SAMRegistry.registerDefaultSAM(new Path(workingDir.toString))

  /**
   * Closures that release the native handles opened for each file; close() runs them in the order
   * they were added.
   */
  private val cleanupTasks = ArrayBuffer[() => Unit]()

  /**
   * Stays null until next() first returns true, so get() before that returns null.
   */
  private var currentValue: InternalRow = _

  override def get(): InternalRow = currentValue

  override def next(): Boolean = {
    if (iterator.hasNext) {
      currentValue = iterator.next()
      true
    } else {
      false
    }
  }



  /**
   * Makes local copy names unique within the partition, e.g. partition 3's second file "a.sst"
   * becomes 3_1.sst.
   */
  private var fileId = 0

  private def getLocalCopy(fileLocation: String): Path = {
    val filePath = new Path(fileLocation)
    // Takes the text after the last dot; a location without a dot uses the whole string.
    val extension = fileLocation.split("\\.").last
    val dataPath = new Path(workingDir.getAbsolutePath, s"${partitionId}_${fileId}.$extension")
    fileId += 1

    val fs = filePath.getFileSystem(hadoopConf)
    fs.copyToLocalFile(filePath, dataPath)
    dataPath
  }

  private def getSstIterator(fileLocation: String): Iterator[InternalRow] = {
    val dataPath = getLocalCopy(fileLocation)
    val mergeOperator = new StringAppendOperator('~')
    val readerOptions = new Options().setCreateIfMissing(true).setMergeOperator(mergeOperator)
    val reader = new SstFileReader(readerOptions)
    reader.open(dataPath.toUri.getPath)
    val readOptions = new ReadOptions()
    val sstIterator = reader.newIterator(readOptions)
    // Positions the cursor on the first entry, so isValid is false at once for a file with no
    // entries.
    sstIterator.seekToFirst()
    cleanupTasks.appendAll(Seq(() => sstIterator.close(),
      () => reader.close(),
      () => readOptions.close(),
      () => readerOptions.close(),
      () => mergeOperator.close()))
    return new Iterator[InternalRow]() {
      // Source location, local file name, data size and creation time in microseconds
      val metadataStruct = InternalRow(UTF8String.fromString(fileLocation),
        UTF8String.fromString(dataPath.getName),
        reader.getTableProperties.getDataSize,
        (reader.getTableProperties.getCreationTime * 1000 * 1000).toLong
      )

      override def hasNext: Boolean = {
        return sstIterator.isValid
      }

      override def next(): InternalRow = {
        // Captures the current entry before advancing, since the native cursor moves in place.
        val oldValue = InternalRow(sstIterator.key(), sstIterator.value(), metadataStruct)
        sstIterator.next()
        oldValue
      }
    }

  }
  private lazy val iterator = {
    // Array.map is strict, so the first next() copies and opens every file; with no locations,
    // reduce throws.
    fileLocations.toArray.map(getSstIterator).reduce(_ ++ _)
  }

  override def close(): Unit = {
    cleanupTasks.foreach(f => f())
    Utils.deleteRecursively(workingDir)
  }
}
