package com.nortevik.sql.transaction.tahoe.util

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}
import org.apache.parquet.hadoop.Footer

import com.nortevik.sql.transaction.tahoe.SerializableFileStatus

import org.apache.spark.TaskContext
import org.apache.spark.sql.execution.datasources.parquet.{ParquetFileFormatEdge => ParquetFileFormat}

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

  /**
   * `child` relative to the directory `basePath` of `fs` when it lies under it, else `child`
   * qualified by `fs`.
   */
  def tryRelativizePath(fs: FileSystem, basePath: Path, child: Path): Path = {
    val qualifiedChild = fs.makeQualified(child)
    val relative = fs.makeQualified(basePath).toUri.relativize(qualifiedChild.toUri)
    if (relative == qualifiedChild.toUri) qualifiedChild else new Path(relative.getPath)
  }

  /** The path of the file `child`: itself when absolute, else under the directory `basePath`. */
  def absolutePath(basePath: String, child: String): Path = {
    val path = new Path(child)
    if (path.isAbsolute) path else new Path(new Path(basePath), path)
  }

  /**
   * The Parquet footers of `fileStatuses`, read in parallel. With `ignoreCorruptFiles`, a file
   * whose footer cannot be read is left out; otherwise it fails the read.
   */
  def readParquetFootersInParallel(
      conf: Configuration,
      fileStatuses: List[FileStatus],
      ignoreCorruptFiles: Boolean): Seq[Footer] =
    ParquetFileFormat.readParquetFootersInParallel(conf, fileStatuses, ignoreCorruptFiles)
}
