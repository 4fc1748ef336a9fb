package com.nortevik.sql.transaction.tahoe.storage

import java.nio.charset.StandardCharsets
import java.util.UUID

import scala.io.Source

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileContext, FileStatus, Options, Path}

import org.apache.spark.SparkConf

/**
 * The log store of file systems with an atomic rename that refuses to replace a file, as the
 * local one: a file is written under a hidden temporary name and renamed into place, so readers
 * never see part of it and of two writers of one new file only one succeeds.
 */
class LocalLogStore(sparkConf: SparkConf, hadoopConf: Configuration) extends LogStore {

  /** Writes `actions` to `path` through the store's Hadoop configuration. */
  def write(path: Path, actions: Iterator[String], overwrite: Boolean = false): Unit =
    write(path, actions, overwrite, hadoopConf)

  override def read(path: Path, hadoopConf: Configuration): Seq[String] = {
    val in = path.getFileSystem(hadoopConf).open(path)
    try {
      Source.fromInputStream(in, StandardCharsets.UTF_8.name).getLines().toList
    } finally {
      in.close()
    }
  }

  override def write(
      path: Path,
      actions: Iterator[String],
      overwrite: Boolean,
      hadoopConf: Configuration): Unit = {
    val fs = path.getFileSystem(hadoopConf)
    fs.mkdirs(path.getParent)
    val tempPath = new Path(path.getParent, s".${path.getName}.${UUID.randomUUID()}.tmp")
    val out = fs.create(tempPath, false)
    try {
      out.write(actions.mkString("\n").getBytes(StandardCharsets.UTF_8))
    } finally {
      out.close()
    }
    val rename = if (overwrite) Options.Rename.OVERWRITE else Options.Rename.NONE
    try {
      FileContext.getFileContext(path.toUri, hadoopConf).rename(tempPath, path, rename)
    } finally {
      fs.delete(tempPath, false)
    }
  }

  override def listFrom(path: Path, hadoopConf: Configuration): Iterator[FileStatus] = {
    val fs = path.getFileSystem(hadoopConf)
    fs.listStatus(path.getParent)
      .filter(_.getPath.getName >= path.getName)
      .sortBy(_.getPath.getName)
      .iterator
  }

  /** The file system serves its paths as they are: the physical path is the qualified one. */
  override def resolvePathOnPhysicalStorage(path: Path, hadoopConf: Configuration): Path =
    path.getFileSystem(hadoopConf).makeQualified(path)
}
