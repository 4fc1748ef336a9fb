package com.nortevik.sql.transaction.tahoe.files

import com.nortevik.sql.transaction.tahoe.DeltaColumnMappingMode
import com.nortevik.sql.transaction.tahoe.OptimisticTransactionImplEdge
import com.nortevik.sql.transaction.tahoe.actions.Protocol
import com.nortevik.sql.transaction.tahoe.stats.DeltaStatsColumnSpec
import com.nortevik.sql.transaction.tahoe.stats.StatisticsCollection
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeSeq
import org.apache.spark.sql.types.StructType

/**
 * Collects statistics on data written within a transaction, using the given
 * collection and data schemas.
 *
 * @param txn Transaction Information
 * @param statsCollectionSchema schema for statistics collection
 * @param statsDataSchema Data Schema for statistics collection
 * @param data Dataframe with the data to be written to parquet
 */
class TransactionalWriteStatsCollection(
    txn: OptimisticTransactionImplEdge,
    statsCollectionSchema: Seq[Attribute],
    statsDataSchema: Seq[Attribute],
    data: Dataset[Row],
    statsColsSpec: DeltaStatsColumnSpec)
  extends StatisticsCollection {

  override val spark: SparkSession = data.sparkSession

  override val statsColumnSpec: DeltaStatsColumnSpec = statsColsSpec

  /**
   * A protocol change staged in this transaction takes precedence over the snapshot's protocol, so
   * stats follow the features of the version being committed.
   */
  override val protocol: Protocol = txn.newProtocol.getOrElse(txn.snapshot.protocol)

  /**
   * This is the transaction's metadata, so a schema change staged in the same transaction is seen
   * here.
   */
  override def tableSchema: StructType = txn.metadata.schema

  override def outputTableStatsSchema: StructType = {
    // Stats are collected over the columns of statsCollectionSchema, which can differ from the
    // written data columns in statsDataSchema.
    AttributeSeq(statsCollectionSchema).toStructType
  }

  override def outputAttributeSchema: StructType = {
    AttributeSeq(statsDataSchema).toStructType
  }

  override def columnMappingMode: DeltaColumnMappingMode = txn.metadata.columnMappingMode
}
