/*
 * Exposes the SST files of one RocksDB checkpoint version as a Spark batch scan. The builder only
 * constructs the scan, whose lazy values form a chain: the RocksDB directory is resolved from the
 * given path, the version's checkpoint metadata is loaded through a RocksDBFileManager, files
 * whose local names end in ".sst" are kept, and they are bin-packed by size into input partitions.
 * The first call to planning, partitioning or statistics therefore triggers the filesystem checks
 * and the metadata download. Each partition carries full SST paths and its index, and readers get
 * a broadcast Hadoop configuration.
 */
package com.nortevik.sql.rocksdb

import java.io.FileNotFoundException

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.sql.streaming.state.StateStoreRetryableException
import com.nortevik.sql.transaction.tahoe.commands.optimize._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.connector.read.partitioning.{Partitioning, UnknownPartitioning}
import org.apache.spark.sql.execution.streaming.state.{RocksDBCheckpointMetadata, RocksDBFileManager, RocksDBImmutableFile}
import org.apache.spark.sql.execution.streaming.state.RocksDBFileManagerEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.{SerializableConfiguration, UtilsEdge => Utils}

/**
 * Scanbuilder for a full table scan for the RocksDBUnsafe format.
 */
class RocksDBUnsafeScanBuilder(
    spark: SparkSession,
    checkpointOrRocksDbLocation: String,
    version: Option[Long])
  extends ScanBuilder {

  override def build(): Scan = new RocksDBUnsafeScan(spark, checkpointOrRocksDbLocation, version)
}

/**
 * A full scan of a RocksDBUnsafe table.
 *
 * @param checkpointOrRocksDbLocation Checkpoint location, or Rocksdb state store location,
 *                                    directly (skipping state id)
 * @param version The Rocksdb version number to be queried. If unspecified, the latest version
 *                will be used.
 */
class RocksDBUnsafeScan(
    spark: SparkSession,
    checkpointOrRocksDbLocation: String,
    version: Option[Long])
  extends Scan
  with SupportsReportPartitioning
  with SupportsReportStatistics
  with DatabricksLogging {

  override def readSchema(): StructType = RocksDBUnsafeTable.schema

  private lazy val conf: Configuration = spark.sessionState.newHadoopConf()

  /**
   * Read once at construction and used as the size capacity of each bin when packing SST files
   * into partitions.
   */
  private val maxPartitionBytes = spark.conf.get(SQLConf.FILES_MAX_PARTITION_BYTES)

  private def invalidDirectory(msg: String): IllegalArgumentException = {
    new IllegalArgumentException("The input directory does not appear to be a valid cloud_files " +
      s"checkpoint; $msg")
  }

  /**
   * If the path has a "rocksdb" child, that child is used directly. Otherwise exactly one child of
   * "sources" must contain "rocksdb". For example, /ckpt with sources/0/rocksdb and sources/1 (no
   * rocksdb) resolves to /ckpt/sources/0/rocksdb.
   */
  private lazy val rocksDbLocation = {
    val SOURCES_SUFFIX = "sources"
    val ROCKSDB_SUFFIX = "rocksdb"
    val path = new Path(checkpointOrRocksDbLocation)
    val fs = path.getFileSystem(spark.sessionState.newHadoopConf)
    if (!fs.exists(path)) {
      throw invalidDirectory(s"Path not found: $checkpointOrRocksDbLocation")
    }
    if (fs.exists(new Path(path, ROCKSDB_SUFFIX))) {
      s"$path/$ROCKSDB_SUFFIX"
    } else {
      if (!fs.exists(new Path(path, SOURCES_SUFFIX))) {
        throw invalidDirectory("No /sources directory")
      }
      val rocksDbSources = fs.listStatus(new Path(path, SOURCES_SUFFIX))
        .filter(fileStatus => fs.exists(new Path(fileStatus.getPath, ROCKSDB_SUFFIX)))
      if (rocksDbSources.length == 0) {
        throw invalidDirectory("No CLOUD_FILES sources")
      } else if (rocksDbSources.length > 1) {
        // The listed paths are source directories; passing one of them back makes the "rocksdb"
        // child check above succeed.
        throw invalidDirectory("\nMultiple CLOUD_FILES sources found. Please specify one of the " +
          "following source\ndirectories: [" +
          s"${rocksDbSources.map(_.getPath.toUri.getPath).mkString(", ")}]\n")
      }
      s"${rocksDbSources.head.getPath}/$ROCKSDB_SUFFIX"
    }
  }

  private lazy val fileManager = new RocksDBFileManager(
  rocksDbLocation,
    Utils.createTempDir("rocksdb-unsafe-scan"),
    conf,
    "[RocksDBUnsafeScan]")

  /**
   * Without an explicit version, the latest version reported by the file manager is used, so a
   * result of 0 is treated below as an empty checkpoint.
   */
  private lazy val resolvedVersion = version.getOrElse(fileManager.getLatestVersion)

  // A missing metadata file means the requested version does not exist.
  private lazy val metadata: RocksDBCheckpointMetadata = {
    try {
      fileManager.getRemoteMetadata(
        resolvedVersion, Utils.createTempDir("rocksdb-unsafe-scan-metadata"))
    } catch {
      // Only a retryable exception caused by a missing file becomes a user-facing error; any other
      // failure propagates unchanged.
      case e: StateStoreRetryableException if e.getCause.isInstanceOf[FileNotFoundException] =>
        if (resolvedVersion == 0) {
          throw new IllegalArgumentException("No versions found in the specified checkpoint",
            e.getCause)
        } else {
          throw new IllegalArgumentException(
            "The specified version does not exist, or was removed during analysis", e.getCause)
        }
    }
  }

  /**
   * Files are selected by local file name, so immutable files without the ".sst" suffix are not
   * read or counted in statistics.
   */
  private lazy val fileFilter: String => Boolean = { fileName => fileName.endsWith(".sst") }

  private lazy val files: Seq[RocksDBImmutableFile] = metadata.immutableFiles
    .filter (f => fileFilter(f.localFileName))

  /**
   * The remote path uses the DFS file name, not the local name used for filtering.
   */
  def cloudPath(file: RocksDBImmutableFile): String =
    s"$rocksDbLocation/SSTs/${file.dfsFileName}"

  /**
   * Groups files into bins by sizeBytes up to maxPartitionBytes; computed once and shared by
   * planInputPartitions and outputPartitioning so both report the same partition count.
   */
  lazy val packedPartitions: Array[Seq[RocksDBImmutableFile]] =
    OptimizeRunner.binPackBySize[RocksDBImmutableFile, RocksDBImmutableFile](
      files,
      _.sizeBytes,
      identity,
      maxPartitionBytes
    ).toArray

  override def toBatch(): Batch = new Batch {
    override def planInputPartitions(): Array[InputPartition] = {
      logInfo(s"Planned RocksDB scan for ${files.length} files of total size " +
        s"${files.map(_.sizeBytes).sum}B, will use ${packedPartitions.length} partitions")
      // Each bin becomes one partition whose index is its position in packedPartitions.
      packedPartitions.zipWithIndex.map { case (bin, i) =>
        RocksDBPartition(bin.map(cloudPath), i).asInstanceOf[InputPartition]
      }
    }

    override def createReaderFactory(): PartitionReaderFactory = {
      // The Hadoop configuration is wrapped to be serializable and broadcast so executor-side
      // readers can open the SST paths.
      val conf = new SerializableConfiguration(spark.sessionState.newHadoopConf())
      new RocksDBUnsafePartitionReaderFactory(spark.sparkContext.broadcast(conf))
    }
  }

  override def outputPartitioning(): Partitioning =
    new UnknownPartitioning(packedPartitions.length)

  /**
   * Size is the byte total of the selected SST files; the row count is left unknown because only
   * file sizes are available here.
   */
  override def estimateStatistics(): Statistics = {
    new Statistics {
      override def sizeInBytes(): java.util.OptionalLong = {
        java.util.OptionalLong.of(files.map(_.sizeBytes).sum)
      }

      override def numRows(): java.util.OptionalLong = {
        java.util.OptionalLong.empty()
      }
    }
  }

  override def description(): String = "RocksDBUnsafeScan"
}
