/*
 * Lists the input files for a copy while dropping any file the CopyIntoRocksDB deduplicator
 * rejects. CopyIntoFileIndex forwards every FileIndex call to a CopyIntoFileIndexDelegate built
 * from the same arguments. The delegate reuses InMemoryFileIndex's recursive listing and changes
 * only listLeafFiles, so sizes, input files and listFiles results all reflect the filtered set.
 */
package com.nortevik.sql.transaction.tahoe.commands.copy

import scala.collection.mutable

import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.datasources.{
  FileIndex,
  FileStatusCache,
  InMemoryFileIndex,
  NoopCache,
  PartitionDirectory,
  SerializableFileStatus
}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StructType

/**
 * A [[FileIndex]] that generates the list of files to processs by recursively listing all the
 * files present in `paths`.
 *
 * @param rootPathsSpecified The list of root paths to recursively list files from
 */
class CopyIntoFileIndex(
    deduplicator: CopyIntoRocksDB,
    sparkSession: SparkSession,
    rootPathsSpecified: Seq[Path],
    parameters: Map[String, String],
    schema: Option[StructType],
    fileStatusCache: FileStatusCache = NoopCache)
    extends FileIndex {

  /**
   * Built once at construction, so all forwarded calls share one filtered listing until refresh.
   */
  private val delegate = new CopyIntoFileIndexDelegate(
    deduplicator = deduplicator,
    sparkSession = sparkSession,
    rootPathsSpecified = rootPathsSpecified,
    parameters = parameters,
    schema = schema,
    fileStatusCache = fileStatusCache
  )

  override def sizeInBytes: Long = delegate.sizeInBytes

  override def inputFiles: Array[String] = delegate.inputFiles

  override def rootPaths: Seq[Path] = delegate.rootPaths

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] = {
    delegate.listFiles(partitionFilters, dataFilters)
  }

  /**
   * Re-lists the root paths through the delegate, so each file passes the deduplicator check
   * again.
   */
  override def refresh(): Unit = delegate.refresh()

  override def partitionSchema: StructType = delegate.partitionSchema
}

// An InMemoryFileIndex whose leaf files are filtered by the deduplicator
class CopyIntoFileIndexDelegate(
    deduplicator: CopyIntoRocksDB,
    sparkSession: SparkSession,
    rootPathsSpecified: Seq[Path],
    parameters: Map[String, String],
    schema: Option[StructType],
    fileStatusCache: FileStatusCache = NoopCache)
    extends InMemoryFileIndex(
      sparkSession,
      rootPathsSpecified,
      parameters,
      schema,
      fileStatusCache) {

  /**
   * Gets the parent's full recursive listing first, then filters it.
   */
  override def listLeafFiles(paths: Seq[Path]): mutable.LinkedHashSet[FileStatus] = {
    val availableFiles = super.listLeafFiles(paths)
    // Each status becomes a SerializableFileStatus for shouldProcess. Filtering a LinkedHashSet
    // keeps the listing order.
    availableFiles.filter(f => deduplicator.shouldProcess(SerializableFileStatus.fromStatus(f)))
  }
}
