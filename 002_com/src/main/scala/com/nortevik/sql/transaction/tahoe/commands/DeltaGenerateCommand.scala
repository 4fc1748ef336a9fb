package com.nortevik.sql.transaction.tahoe.commands

import java.nio.charset.StandardCharsets
import java.util.Locale

import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * GENERATE `modeName` FOR TABLE `tableId`. The mode `symlink_format_manifest` writes the manifest
 * of the latest snapshot under `<table>/_symlink_format_manifest`: a file `manifest` in each
 * partition's directory (the root for an unpartitioned table) that lists the absolute paths of
 * the partition's files, one a line, for readers that take a list of files.
 */
case class DeltaGenerateCommand(
    modeName: String,
    tableId: TableIdentifier,
    options: Map[String, String]) extends LeafRunnableCommand with DeltaCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    if (modeName.toLowerCase(Locale.ROOT) != DeltaGenerateCommand.SYMLINK_FORMAT_MANIFEST) {
      throw new IllegalArgumentException(s"Unsupported mode '$modeName' of GENERATE; supported: " +
        DeltaGenerateCommand.SYMLINK_FORMAT_MANIFEST)
    }
    val deltaTable = DeltaTableIdentifier(table = Some(tableId))
    val (deltaLog, snapshot) = getExistingTable(sparkSession, deltaTable)
    val fs = deltaLog.dataPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    val manifestRoot = new Path(deltaLog.dataPath, DeltaGenerateCommand.MANIFEST_DIR)
    // Manifests of an earlier generation may name partitions that no longer hold files.
    fs.delete(manifestRoot, true)
    val partitionColumns = snapshot.metadata.partitionColumns
    snapshot.allFiles.collect().groupBy { file =>
      partitionColumns.map { col =>
        ExternalCatalogUtils.getPartitionPathString(col, file.partitionValues.getOrElse(col, null))
      }.mkString("/")
    }.foreach { case (partitionDir, files) =>
      val dir = if (partitionDir.isEmpty) manifestRoot else new Path(manifestRoot, partitionDir)
      val out = fs.create(new Path(dir, "manifest"), true)
      try {
        val lines = files.map(f => new Path(deltaLog.dataPath, new Path(f.path)).toString)
        out.write(lines.sorted.mkString("", "\n", "\n").getBytes(StandardCharsets.UTF_8))
      } finally {
        out.close()
      }
    }
    Nil
  }
}

object DeltaGenerateCommand {

  val SYMLINK_FORMAT_MANIFEST = "symlink_format_manifest"

  /** The directory under the table root that holds the manifests. */
  val MANIFEST_DIR = "_symlink_format_manifest"
}
