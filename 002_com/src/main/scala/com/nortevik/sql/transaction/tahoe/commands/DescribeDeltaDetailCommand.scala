/*
 * Answers DESCRIBE DETAIL with one row about a table's latest snapshot. run resolves the table
 * from the path or the identifier, loads its log and snapshot, and builds a Row whose values match
 * the companion's schema by position. The same schema also gives the command's output attributes,
 * so adding or reordering a column needs the same change in both places.
 */
package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * DESCRIBE DETAIL of a table named by `path` or `tableIdentifier`: one row with the table's
 * format, id, name, location, partition columns, files, size, properties and protocol, as of its
 * latest snapshot.
 */
case class DescribeDeltaDetailCommand(
    path: Option[String],
    tableIdentifier: Option[TableIdentifier],
    options: Map[String, String]) extends LeafRunnableCommand with DeltaCommand {

  /**
   * Taken from the shared schema, so the attributes and the 13 values of the row stay in the same
   * order.
   */
  override val output: Seq[Attribute] = DescribeDeltaDetailCommand.schema.toAttributes

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val tableId = DeltaTableIdentifier(path, tableIdentifier)
    val (deltaLog, snapshot) = getExistingTable(sparkSession, tableId)
    val metadata = snapshot.metadata
    // The code treats a negative value as an unknown commit time, and lastModified is then null.
    val lastCommit = snapshot.logSegment.lastCommitTimestamp
    // Values are positional: the name is null when the table is given only by path, and createdAt
    // is null when the metadata has no creation time.
    Row(
      "delta",
      metadata.id,
      tableIdentifier.map(_.unquotedString).orNull,
      metadata.description,
      deltaLog.dataPath.toString,
      metadata.createdTime.map(new java.sql.Timestamp(_)).orNull,
      if (lastCommit >= 0) new java.sql.Timestamp(lastCommit) else null,
      metadata.partitionColumns,
      snapshot.numOfFiles,
      snapshot.sizeInBytes,
      metadata.configuration,
      snapshot.protocol.minReaderVersion,
      snapshot.protocol.minWriterVersion) :: Nil
  }
}

/**
 * Every field is nullable by default, which the nulls in the row rely on.
 */
object DescribeDeltaDetailCommand {

  /** The columns of the detail row. */
  val schema: StructType = StructType(Seq(
    StructField("format", StringType),
    StructField("id", StringType),
    StructField("name", StringType),
    StructField("description", StringType),
    StructField("location", StringType),
    StructField("createdAt", TimestampType),
    StructField("lastModified", TimestampType),
    StructField("partitionColumns", ArrayType(StringType)),
    StructField("numFiles", LongType),
    StructField("sizeInBytes", LongType),
    StructField("properties", MapType(StringType, StringType)),
    StructField("minReaderVersion", IntegerType),
    StructField("minWriterVersion", IntegerType)))
}
