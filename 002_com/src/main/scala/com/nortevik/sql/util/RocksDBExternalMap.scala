/*
 * Keeps key-value pairs in a local RocksDB database at the given path, turning keys and values
 * into bytes with the supplied functions and back on reads. Fields initialise top to bottom: the
 * native library loads first, then options and the logger are built, then the database opens with
 * them. Writes skip syncing and the write-ahead log. Bulk puts and removes go through write
 * batches of 500.
 */
package com.nortevik.sql.util

import org.rocksdb._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.streaming.state.RocksDBLoader

class RocksDBExternalMap[K, V](
    val path: String,
    keySerializer: K => Array[Byte],
    valueSerializer: V => Array[Byte],
    valueDeserializer: Array[Byte] => V)
  extends ExternalMap[K, V] with Logging {

  // Must run before any RocksDB object below is created, since they depend on the native library.
  RocksDBLoader.loadLibrary()

  private val dbOptions = {
    val options = new Options().setCreateIfMissing(true)
    setLogger(options)
    options
  }

  private val writeOptions = new WriteOptions()
    .setSync(false)
    .setDisableWAL(true)

  private val db = RocksDB.open(dbOptions, path)

  override def put(key: K, value: V): Unit = {
    require(key != null)
    require(value != null)
    db.put(writeOptions, keySerializer(key), valueSerializer(value))
  }

  override def get(key: K): V = {
    require(key != null)
    val value = db.get(keySerializer(key))
    // A missing key yields null cast to V; for a value type such as Int this becomes 0.
    if (value == null) {
      null.asInstanceOf[V]
    } else {
      valueDeserializer(value)
    }
  }

  override def remove(key: K): Unit = {
    require(key != null)
    db.delete(keySerializer(key))
  }

  override def containsKey(key: K): Boolean = {
    require(key != null)
    db.get(keySerializer(key)) != null
  }

  override def clear(): Unit = {
    val it = db.newIterator()
    it.seekToFirst()
    // An empty database has no first key, so there is nothing to delete.
    if (!it.isValid) {
      it.close()
      return
    }
    val first = it.key()
    // Keys sort by bytes; if the last key is [1,2], the range end becomes [1,2,0], so [1,2] itself
    // is deleted.
    it.seekToLast()
    val last = it.key()
    it.close()
    // The end key of deleteRange is exclusive, so extend the last key to include it
    db.deleteRange(first, last ++ Array[Byte](0))
    // Compaction drops the entries covered by the range delete.
    db.compactRange(db.getDefaultColumnFamily)
  }

  override def close(): Unit = {
    // The database closes before the options it was opened with are released.
    db.close()
    writeOptions.close()
    dbOptions.close()
  }

  /** Writes the elements in batches of 500. */
  override def putAll(elements: Iterator[(K, V)]): Unit = {
    // For example, 1,200 elements give writes of 500, 500 and 200; a failing require stops the
    // current batch, but earlier batches stay written.
    elements.grouped(500).foreach { batches =>
      val writeBatch = new WriteBatch
      try {
        batches.foreach { case (key, value) =>
          require(key != null)
          require(value != null)
          writeBatch.put(keySerializer(key), valueSerializer(value))
        }
        db.write(writeOptions, writeBatch)
      } finally {
        writeBatch.close()
      }
    }
  }

  override def removeAll(elements: Iterator[K]): Unit = {
    elements.grouped(500).foreach { batches =>
      val writeBatch = new WriteBatch
      try {
        batches.foreach { key =>
          require(key != null)
          writeBatch.delete(keySerializer(key))
        }
        db.write(writeOptions, writeBatch)
      } finally {
        writeBatch.close()
      }
    }
  }

  /**
   * Redirect Rocksdb logger to log4j
   */
  private def setLogger(dbOptions: Options): Logger = {
    // NOTE: Rocksdb logging is on by default; its messages are redirected to this
    // class's logger, and the native log level follows that logger's log4j settings.
    val dbLogger =
      new Logger(dbOptions) {
        override def log(infoLogLevel: InfoLogLevel, logMsg: String) = {
          // As a def, the message string is built only if the chosen log call uses it.
          def msg = s"[Native-${infoLogLevel.getValue}] $logMsg"
          infoLogLevel match {
            case InfoLogLevel.FATAL_LEVEL | InfoLogLevel.ERROR_LEVEL =>
              logError(msg)
            case InfoLogLevel.WARN_LEVEL | InfoLogLevel.INFO_LEVEL =>
              logInfo(msg)
            case InfoLogLevel.DEBUG_LEVEL =>
              logDebug(msg)
            case _ =>
              logTrace(msg)
          }
        }
      }
    // Set log level based on Spark log4j settings
    var dbLogLevel = InfoLogLevel.ERROR_LEVEL
    // Checks run from least to most verbose, so the last enabled one wins; with info on and debug
    // off, the level ends at INFO.
    if (log.isWarnEnabled) {
      dbLogLevel = InfoLogLevel.WARN_LEVEL
    }
    if (log.isInfoEnabled) {
      dbLogLevel = InfoLogLevel.INFO_LEVEL
    }
    if (log.isDebugEnabled) {
      dbLogLevel = InfoLogLevel.DEBUG_LEVEL
    }
    dbOptions.setLogger(dbLogger)
    dbOptions.setInfoLogLevel(dbLogLevel)
    dbLogger
  }

}
