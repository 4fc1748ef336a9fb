package com.nortevik.sql.cloudfiles

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.{PartitioningAwareFileIndex, PartitionSpec, SerializableFileStatus}
import org.apache.spark.sql.types.StructType

/**
 * The file index of a cloud files relation: the files were listed beforehand, and the partition
 * columns are inferred from their directories.
 */
abstract class CloudFilesFileIndexBase(
    sparkSession: SparkSession,
    parameters: Map[String, String],
    userSpecifiedSchema: Option[StructType])
  extends PartitioningAwareFileIndex(sparkSession, parameters, userSpecifiedSchema) {

  override def allFiles(): Seq[SerializableFileStatus] =
    super.allFiles().map(SerializableFileStatus.fromStatus)

  /** The partitioning of the files as their directory names give it. */
  override def inferPartitioning(): PartitionSpec = super.inferPartitioning()

  /** The same index with only the given partition columns, in the order inferred. */
  def withExpectedPartitionColumns(columns: Array[String]): CloudFilesFileIndexBase
}

object CloudFilesFileIndexBase {

  /**
   * Whether a file path has a hidden component (one that starts with "." or with "_" and is not a
   * "name=value" partition directory) below the user's path `rawPath`.
   */
  def pathContainsHiddenComponent(fileStatusPath: String, rawPath: String): Boolean = {
    val filePath = new Path(fileStatusPath).toUri.getPath
    val basePath = new Path(rawPath).toUri.getPath.stripSuffix("/")
    val relativePath = if (filePath.startsWith(basePath + "/")) {
      filePath.substring(basePath.length + 1)
    } else {
      filePath
    }
    relativePath.split("/").exists { component =>
      component.startsWith(".") || (component.startsWith("_") && !component.contains("="))
    }
  }
}
