package com.nortevik.sql.rocksdb

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.util.SerializableConfiguration

/**
 * One partition of a RocksDBUnsafe scan: the cloud paths of the SST files it reads.
 *
 * @param index The partition index, which names the local copies of its files.
 */
case class RocksDBPartition(files: Seq[String], index: Int) extends InputPartition

/** Creates a [[RocksDBUnsafeReader]] for each [[RocksDBPartition]]. */
class RocksDBUnsafePartitionReaderFactory(conf: Broadcast[SerializableConfiguration])
  extends PartitionReaderFactory {

  override def createReader(partition: InputPartition): PartitionReader[InternalRow] = {
    val p = partition.asInstanceOf[RocksDBPartition]
    new RocksDBUnsafeReader(p.files, p.index, conf.value.value)
  }
}
