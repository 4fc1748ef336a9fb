package com.nortevik.sql.transaction.tahoe.commands.copy

import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets.UTF_8

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.sql.rocksdb.CloudRocksDB
import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.SerializableFileStatus

import org.rocksdb.{CompactionOptionsFIFO, CompactionStyle, Options}

/**
 * A class to help with processing COPY INTO
 * Keeps track of files that have already been ingested and determines which files to process.
 */
case class CopyIntoRocksDB private(
  spark: SparkSession,
  txn: OptimisticTransaction
) extends DatabricksLogging {

  private val rocksDb: CloudRocksDB = {
    // The store is loaded at the version this transaction records for the COPY INTO app id, so the
    // file list matches the table state being committed.
    val startVersion = CopyIntoRocksDB.version(txn)
    val location = new Path(txn.deltaLog.logPath, CopyIntoRocksDB.ROCKSDB_LOG_PATH)
    // The setting must name a CompactionStyle constant exactly, or valueOf throws
    // IllegalArgumentException.
    val compactionStyle = spark.sessionState.conf.getConf(DeltaSQLConf.DELTA_COPY_INTO_COMPACTION_STYLE)

    CloudRocksDB.open(
      location.toString,
      hadoopConf = txn.deltaLog.newDeltaHadoopConf(),
      dbOptions = new Options()
        .setCreateIfMissing(true)
        .setCompactionStyle(CompactionStyle.valueOf(compactionStyle))
        .setCompactionOptionsFIFO(new CompactionOptionsFIFO().setAllowCompaction(true)),
      opTypePrefix = "copyInto",
      loadVersion = Some(startVersion)
    )
  }

  /**
   * Update the state
   */
  def commit(filePaths: Seq[String]): Long = {
    for (f <- filePaths) {
      // Only the key's presence matters, since shouldProcess just checks for null, so every value
      // is the same placeholder.
      rocksDb.put(f.getBytes(UTF_8), "{}".getBytes(UTF_8))
    }
    // Puts are only persisted by sync, whose Long result this method returns.
    rocksDb.sync()
  }

  /** Determine if the file has already been loaded */
  def shouldProcess(filePath: String): Boolean = rocksDb.get(filePath.getBytes(UTF_8)) == null

  /** Determine if the file has already been loaded */
  def shouldProcess(fileStatus: SerializableFileStatus): Boolean = shouldProcess(fileStatus.path)

  /** Close the resources */
  def close(): Unit = {
    rocksDb.close(false)
  }


  /** Retrieves rocksDB metrics */
  def getLatestLoadCheckpointMetrics = rocksDb.getLatestLoadCheckpointMetrics

  /** Retrieves the number of SSTs for rocksDB */
  def getNumSSTs: Long = {
    // Lists the RocksDB files on the cloud directory.
    try rocksDb.getNumRocksDBFilesOnCloud
    catch {
      // The first COPY INTO on a table has no store files yet, so this counts as zero.
      case e: FileNotFoundException =>
        logInfo(s"No SST found (expected for the first COPY INTO on the target): ${e.getMessage}")
        0
      // -1 keeps other failures distinct from a real zero count without failing the caller.
      case scala.util.control.NonFatal(e) =>
        logError(s"Failed to get SSTs on DBFS: ${e.getMessage}")
        // Return -1 to signal the issue
        -1
    }
  }
}

private[tahoe] object CopyIntoRocksDB {
  val TRANSACTION_APP_ID = "_copy_into_txn_app_id"
  val ROCKSDB_LOG_PATH = "_copy_into_log"

  def withDeduplicator[T]
    (spark: SparkSession, txn: OptimisticTransaction)
    (thunk: CopyIntoRocksDB => T): T = {
    val deduplicator = CopyIntoRocksDB(spark, txn)
    try {
      thunk(deduplicator)
    } finally {
      // The store is closed even when the thunk throws.
      deduplicator.rocksDb.close(false)
    }
  }

  /** Extract the current COPY INTO file deduplication version from the transaction */
  def version(txn: OptimisticTransaction): Long = {
    txn.txnVersion(CopyIntoRocksDB.TRANSACTION_APP_ID)
  }
}
