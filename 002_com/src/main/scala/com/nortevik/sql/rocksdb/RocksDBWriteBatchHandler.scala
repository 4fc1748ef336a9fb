/*
 * Turns the records of a RocksDB write batch into log entries tagged with sequence numbers, and
 * keeps only those inside a requested range. RocksDB drives the handler by calling one callback
 * per record. Each callback wraps its record and passes it to appendEntry, which numbers records
 * one after another from the batch's starting number. Kept entries go into the buffer the caller
 * supplies, which is the handler's only output. shouldContinue lets iteration stop once the
 * counter passes the end of the range.
 */
package com.nortevik.sql.rocksdb

import scala.collection.mutable.ArrayBuffer

import org.rocksdb.{RocksDBException, WriteBatch}

/**
 * Common shape of a decoded record; sequenceNumber is the position the handler's counter gave it.
 */
sealed trait RocksDBLogEntry {
  val sequenceNumber: Long
}
case class PutLogEntry(override val sequenceNumber: Long,
                       key: Array[Byte], value: Array[Byte]) extends RocksDBLogEntry
/**
 * Holds no key, so a consumer learns only that a delete happened at this sequence number.
 */
case class DeleteEntry(override val sequenceNumber: Long) extends RocksDBLogEntry
/**
 * Unlike single-key deletes, this keeps both range bounds as given by RocksDB.
 */
private[sql] case class DeleteRangeEntry(override val sequenceNumber: Long,
                                         beginKey: Array[Byte], endKey: Array[Byte]) extends RocksDBLogEntry
/**
 * Covers every record kind the handler does not translate, such as merges, single deletes, blob
 * indexes, log data and transaction markers. It still keeps its sequence number so the numbering
 * has no gaps.
 */
case class UnsupportedLogEntry(override val sequenceNumber: Long) extends RocksDBLogEntry

private[sql] class RocksDBWriteBatchHandler(batchSeqNum: Long,
                                            startSeqNum: Long,
                                            endSeqNum: Long,
                                            entries: ArrayBuffer[RocksDBLogEntry])
  extends WriteBatch.Handler {

  /**
   * Number for the next record seen; it starts at batchSeqNum and rises by one per callback.
   */
  private var currentSeqNum = batchSeqNum

  override def shouldContinue(): Boolean = {
    // Example: with batchSeqNum 10 and a range of 12 to 13, records 10 and 11 are counted but
    // dropped, 12 and 13 are kept, and the counter then reaches 14, so this returns false.
    currentSeqNum <= endSeqNum
  }

  // Every record consumes a sequence number; only those within [startSeqNum, endSeqNum] are kept.
  private def appendEntry(event: RocksDBLogEntry): Unit = {
    if (currentSeqNum >= startSeqNum && currentSeqNum <= endSeqNum) {
      entries.append(event)
    }
    currentSeqNum += 1
  }

  override def put(key: Array[Byte], value: Array[Byte]): Unit = appendEntry(PutLogEntry(currentSeqNum, key, value))

  /**
   * The column family id is discarded, so puts from every family are recorded the same way.
   */
  override def put(cfId: Int, key: Array[Byte], value: Array[Byte]): Unit = put(key, value)

  override def merge(columnFamilyId: Int,
                     key: Array[Byte],
                     value: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  override def merge(key: Array[Byte], value: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  override def delete(columnFamilyId: Int, key: Array[Byte]): Unit = appendEntry(DeleteEntry(currentSeqNum))

  override def delete(key: Array[Byte]): Unit = appendEntry(DeleteEntry(currentSeqNum))

  override def singleDelete(columnFamilyId: Int, key: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  override def singleDelete(key: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  override def deleteRange(columnFamilyId: Int, beginKey: Array[Byte], endKey: Array[Byte]): Unit = appendEntry(
    DeleteRangeEntry(currentSeqNum, beginKey, endKey))

  override def deleteRange(beginKey: Array[Byte], endKey: Array[Byte]): Unit = appendEntry(
    DeleteRangeEntry(currentSeqNum, beginKey, endKey))

  override def logData(blob: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  override def putBlobIndex(columnFamilyId: Int, key: Array[Byte], value: Array[Byte]): Unit = appendEntry(
    UnsupportedLogEntry(currentSeqNum))

  @throws[RocksDBException]
  override def markBeginPrepare(): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  @throws[RocksDBException]
  override def markEndPrepare(xid: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  @throws[RocksDBException]
  override def markNoop(emptyBatch: Boolean): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  @throws[RocksDBException]
  override def markRollback(xid: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  @throws[RocksDBException]
  override def markCommit(xid: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))

  @throws[RocksDBException]
  def markCommitWithTimestamp(xid: Array[Byte], ts: Array[Byte]): Unit = appendEntry(UnsupportedLogEntry(currentSeqNum))
}
