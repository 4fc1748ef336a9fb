package com.nortevik.sql.rocksdb

import org.apache.spark.sql.execution.streaming.state.RocksDBFileManagerMetrics

/**
 * The numbers that CloudRocksDB logs and records after opening or syncing a DB: the latest synced
 * version, the durable write count, the keys written since the previous sync (sync only), the
 * latest durable sequence number, the timings in milliseconds, the file manager's copy metrics and
 * the version that was loaded or written.
 */
case class RocksDBCloudOpMetrics(
    version: Long,
    numKeys: Long,
    writtenKeys: Option[Long] = None,
    durableLogSeqNum: Long,
    timeMetricsMs: Map[String, Long],
    fileManagerMetrics: RocksDBFileManagerMetrics,
    syncedVersion: Long)
