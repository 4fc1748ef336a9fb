package com.nortevik.sql.rocksdb

import java.io.File

import scala.language.implicitConversions

import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException
import org.rocksdb._

/**
 * :: DatabricksInternalApi ::
 *
 * This class exposes low level primitives to access native RocksDB through optimistic
 * transactions.
 *
 * Key differences from native RocksDB:
 * 1. Add Cloud storage as the backing store.
 * 2. Configurations are made for  running on Databricks.
 *
 * @param cloudDir The directory to save the snapshot and all versioned change logs.
 * @param localPath The local directory to store the working state
 * @param hadoopConf Hadoop configuration used to access cloud storage.
 * @param dbOptions The RocksDB options
 * @param opTypePrefix a prefix to include in logging
 * @param startVersion A positive value to specify an existing known version to start with
 *
 */
class TransactionalCloudRocksDB(
    cloudDir: String,
    localPath: File,
    hadoopConf: Configuration,
    dbOptions: Options,
    opTypePrefix: String,
    startVersion: Option[Long] = None)
  extends CloudRocksDB(
    cloudDir,
    localPath,
    hadoopConf,
    dbOptions,
    opTypePrefix,
    startVersion
  ) {

  /**
   * The implicit cast on the next method only holds because the instance is opened here as an
   * OptimisticTransactionDB.
   */
  protected override def createRocksDBInstance(): RocksDB = {
    OptimisticTransactionDB.open(dbOptions, localPath.getCanonicalPath)
  }

  /**
   * This lets `db.beginTransaction` compile on the base-class field. It throws ClassCastException
   * if `db` did not come from createRocksDBInstance.
   */
  private implicit def asTransactionalDB(db: RocksDB): OptimisticTransactionDB = {
    db.asInstanceOf[OptimisticTransactionDB]
  }

  private def txnName(txn: Transaction): String = {
    // Only six hex digits of each hash are kept, so names can collide. They serve to correlate log
    // lines, not to identify transactions.
    s"${cloudDir.hashCode.toHexString.take(6)}-${txn.hashCode.toHexString.take(6)}"
  }

  def startTransaction(): Transaction = {
    // sync=false skips the fsync on commit while the WAL stays on. The options are closed in
    // finally so the native handle is freed even if beginTransaction throws.
    val writeOptions = new WriteOptions().setSync(false).setDisableWAL(false)
    try {
      val txn = db.beginTransaction(writeOptions)
      logInfo(s"[${txnName(txn)}] Created a new transaction for RocksDB.")
      txn
    } finally {
      writeOptions.close()
    }
  }

  /**
   * Start another transaction based on an existing transaction.
   */
  def restartTransaction(oldTxn: Transaction): Transaction = {
    val writeOptions = new WriteOptions().setSync(false).setDisableWAL(false)
    try {
      // RocksDB reuses the old transaction object here, so oldTxn should not be used as a separate
      // transaction afterwards.
      val txn = db.beginTransaction(writeOptions, oldTxn)
      logInfo(
        s"[${txnName(txn)}] Created a new transaction for RocksDB using old transaction: " +
        s"[${txnName(oldTxn)}]")
      txn
    } finally {
      writeOptions.close()
    }
  }

  /**
   * Commits and closes the transaction, counting its keys as local writes.
   * @param txn Transaction to commit.
   */
  def commitTransaction(txn: Transaction): Unit = {
    withLock {
      logInfo(s"[${txnName(txn)}] Committing transaction with ${txn.getNumKeys} keys.")
      // The key count is taken before commit and close, while the handle can still be queried.
      val numKeys = txn.getNumKeys
      // An optimistic commit can fail on a write conflict. The transaction is then neither closed
      // nor counted in numLocalWrites.
      txn.commit()
      txn.close()
      numLocalWrites.addAndGet(numKeys)
    }
  }

  /**
   * Unsupported: writes must go through a transaction.
   * @param key The key buffer
   * @param value The value buffer
   */
  override def put(key: Array[Byte], value: Array[Byte]): Unit = {
    // Direct writes would bypass transactions and the write counting in commitTransaction.
    throw new SparkUnsupportedOperationException(
      "_LEGACY_ERROR_TEMP_DBR_0237", Map.empty[String, String])
  }

  /**
   * Unsupported: writes must go through a transaction.
   * @param elements Key-value pairs
   */
  override def putAll(elements: Iterator[(Array[Byte], Array[Byte])]): Unit = {
    throw new SparkUnsupportedOperationException(
      "_LEGACY_ERROR_TEMP_DBR_0237", Map.empty[String, String])
  }

}
