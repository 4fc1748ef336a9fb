package com.nortevik.sql.transaction.tahoe.util

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

/** A path together with the file system it lives on, so writers need not look the latter up. */
case class PathWithFileSystem(path: Path, fs: FileSystem)

object PathWithFileSystem {

  /** `path`, qualified on its file system as `hadoopConf` gives it. */
  def withConf(path: Path, hadoopConf: Configuration): PathWithFileSystem = {
    val fs = path.getFileSystem(hadoopConf)
    PathWithFileSystem(fs.makeQualified(path), fs)
  }
}
