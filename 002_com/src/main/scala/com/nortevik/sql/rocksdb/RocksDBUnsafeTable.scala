package com.nortevik.sql.rocksdb

import java.util

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog.{SupportsRead, Table, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.types._
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * The key/value rows of a RocksDB state store (such as a cloud_files checkpoint), read straight
 * from its SST files.
 *
 * @param checkpointOrRocksDbLocation Checkpoint location, or Rocksdb state store location
 * @param version The Rocksdb version to read; the latest one when unspecified.
 */
class RocksDBUnsafeTable(
    spark: SparkSession,
    checkpointOrRocksDbLocation: String,
    version: Option[Long])
  extends Table
  with SupportsRead {

  override def name(): String = s"RocksDBUnsafe($checkpointOrRocksDbLocation)"

  override def schema(): StructType = RocksDBUnsafeTable.schema

  override def capabilities(): util.Set[TableCapability] =
    util.EnumSet.of(TableCapability.BATCH_READ)

  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder =
    new RocksDBUnsafeScanBuilder(spark, checkpointOrRocksDbLocation, version)
}

object RocksDBUnsafeTable {

  /** Each row: the key, the value and the SST file it was read from. */
  val schema: StructType = new StructType()
    .add("key", BinaryType)
    .add("value", BinaryType)
    .add("_metadata", new StructType()
      .add("file_path", StringType)
      .add("file_name", StringType)
      .add("file_size", LongType)
      .add("file_modification_time", TimestampType))
}
