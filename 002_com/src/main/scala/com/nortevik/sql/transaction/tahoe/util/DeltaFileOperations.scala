package com.nortevik.sql.transaction.tahoe.util

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import com.nortevik.sql.transaction.tahoe.SerializableFileStatus

import org.apache.spark.TaskContext

/**
 * File system operations of the table format.
 */
object DeltaFileOperations {

  /**
   * In a task, deletes the temporary file `tempPath` when the task fails, so a failed attempt
   * leaves none behind. Outside a task it does nothing.
   */
  def registerTempFileDeletionTaskFailureListener(conf: Configuration, tempPath: Path): Unit = {
    val taskContext = TaskContext.get()
    if (taskContext != null) {
      taskContext.addTaskFailureListener((_, _) => {
        val fs = tempPath.getFileSystem(conf)
        if (fs.exists(tempPath)) {
          fs.delete(tempPath, false)
        }
        ()
      })
    }
  }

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
