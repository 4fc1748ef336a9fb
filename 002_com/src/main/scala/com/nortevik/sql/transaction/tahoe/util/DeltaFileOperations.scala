package com.nortevik.sql.transaction.tahoe.util

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import com.nortevik.sql.transaction.tahoe.SerializableFileStatus

/**
 * File system operations of the table format.
 */
object DeltaFileOperations {

  /**
   * Lists the given directories on this machine, in name order. Hidden entries are skipped;
   * directories are listed as entries of their own and, when `recursive`, descended into, unless
   * `listAsDirectories` says to list them only as directories.
   */
  def localListDirs(
      hadoopConf: Configuration,
      dirs: Seq[String],
      recursive: Boolean,
      isHidden: String => Boolean,
      listAsDirectories: String => Boolean): Iterator[SerializableFileStatus] = {
    dirs.iterator.flatMap { dir =>
      val path = new Path(dir)
      val fs = path.getFileSystem(hadoopConf)
      if (!fs.exists(path)) {
        Iterator.empty
      } else {
        fs.listStatus(path).sortBy(_.getPath.getName).iterator
          .map(SerializableFileStatus.fromStatus)
          .filterNot(status => isHidden(status.path))
          .flatMap { status =>
            if (status.isDir && recursive && !listAsDirectories(status.path)) {
              Iterator.single(status) ++
                localListDirs(hadoopConf, Seq(status.path), recursive, isHidden, listAsDirectories)
            } else {
              Iterator.single(status)
            }
          }
      }
    }
  }
}
