package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaTableIdentifier}

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * SHOW PARTITIONS of a table of the format: one row a partition that holds files in the latest
 * snapshot, written `col1=value1/col2=value2` in the order of the partition columns, sorted.
 */
case class ShowPartitionsDeltaCommand(deltaTable: DeltaTableIdentifier)
  extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] =
    AttributeReference("partition", StringType, nullable = false)() :: Nil

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val (deltaLog, snapshot) = getExistingTable(sparkSession, deltaTable)
    val partitionColumns = snapshot.metadata.partitionColumns
    if (partitionColumns.isEmpty) {
      throw new DeltaAnalysisException(
        s"SHOW PARTITIONS is not allowed on a table that is not partitioned: $deltaTable")
    }
    snapshot.allFiles.collect().map { file =>
      partitionColumns.map { col =>
        ExternalCatalogUtils.getPartitionPathString(col, file.partitionValues.getOrElse(col, null))
      }.mkString("/")
    }.distinct.sorted.map(Row(_)).toSeq
  }
}
