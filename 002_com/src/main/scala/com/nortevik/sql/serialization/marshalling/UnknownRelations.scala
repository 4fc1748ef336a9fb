package com.nortevik.sql.serialization.marshalling

import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.mapreduce.Job

import org.apache.spark.sql.{Row, SparkSession, SQLContext}
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LocalRelation, LogicalPlan}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.command.DataWritingCommand
import org.apache.spark.sql.execution.datasources.{FileFormat, FileIndex, OutputWriterFactory}
import org.apache.spark.sql.execution.datasources.PartitionDirectory
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.types.StructType

/**
 * Placeholder for a relation of a deserialized scan: its class name, a short description (the
 * file format for file relations), its file index if it had one, and its schema.
 */
case class UnknownBaseRelation(
    name: String,
    desc: String,
    location: Option[FileIndex],
    schema: StructType) extends BaseRelation {

  override def sqlContext: SQLContext = SparkSession.active.sqlContext
}

/** Placeholder for a file index: its class name, root paths, partition schema, size and the
 * time its metadata operations took. It cannot list files. */
case class UnknownFileIndex(
    name: String,
    rootPaths: Seq[Path],
    partitionSchema: StructType,
    sizeInBytes: Long,
    override val metadataOpsTimeNs: Option[Long]) extends FileIndex {

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] =
    throw new UnsupportedOperationException(s"Cannot list files of placeholder index $name")

  override def inputFiles: Array[String] =
    throw new UnsupportedOperationException(s"Cannot list files of placeholder index $name")

  override def refresh(): Unit = {}
}

/** Placeholder for a file format, by its class name. It cannot read or write. */
case class UnknownFileFormat(name: String) extends FileFormat {

  override def inferSchema(
      sparkSession: SparkSession,
      options: Map[String, String],
      files: Seq[FileStatus]): Option[StructType] = None

  override def prepareWrite(
      sparkSession: SparkSession,
      job: Job,
      options: Map[String, String],
      dataSchema: StructType): OutputWriterFactory =
    throw new UnsupportedOperationException(s"Cannot write with placeholder format $name")

  override def toString: String = name
}

/** Placeholder for a logical plan, by its node name and output. */
case class UnknownLogicalPlan(
    override val nodeName: String,
    output: Seq[Attribute]) extends LeafNode

/**
 * Placeholder for a data writing command, by its node name, the output of its query and its
 * output column names. It cannot run.
 */
case class UnknownDataWritingCommand(
    override val nodeName: String,
    queryOutput: Seq[Attribute],
    outputColumnNames: Seq[String]) extends DataWritingCommand {

  override def query: LogicalPlan = LocalRelation(queryOutput)

  override def run(sparkSession: SparkSession, child: SparkPlan): Seq[Row] =
    throw new UnsupportedOperationException(s"Cannot run placeholder command $nodeName")

  override protected def withNewChildInternal(newChild: LogicalPlan): UnknownDataWritingCommand =
    copy(queryOutput = newChild.output)
}
