package com.nortevik.sql.serialization.marshalling

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.datasources.PartitionDirectory
import org.apache.spark.sql.types.StructType

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex

/**
 * Placeholder for a Delta file index of a deserialized plan: its class name and path. It has no
 * session or log and cannot list files.
 */
case class UnknownTahoeFileIndex(
    name: String,
    override val spark: SparkSession,
    override val deltaLog: DeltaLog,
    override val path: Path) extends TahoeFileIndex(spark, deltaLog, path) {

  /**
   * No version is known, so asking for one fails instead of returning a made-up number.
   */
  override def version: Long =
    throw new UnsupportedOperationException(s"No version of placeholder index $name")

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] =
    throw new UnsupportedOperationException(s"Cannot list files of placeholder index $name")

  override def metadata: Metadata =
    throw new UnsupportedOperationException(s"No metadata of placeholder index $name")

  override def matchingFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[AddFile] =
    throw new UnsupportedOperationException(s"Cannot list files of placeholder index $name")

  override def inputFiles: Array[String] =
    throw new UnsupportedOperationException(s"Cannot list files of placeholder index $name")

  /**
   * Unlike the listing members, refresh never throws, so callers that refresh indexes before use
   * still work.
   */
  override def refresh(): Unit = {}

  override def sizeInBytes: Long =
    throw new UnsupportedOperationException(s"No size of placeholder index $name")

  /**
   * An empty schema means no partition columns; it is returned, not thrown, so partition-aware
   * code gets an answer.
   */
  override def partitionSchema: StructType = new StructType()
}
