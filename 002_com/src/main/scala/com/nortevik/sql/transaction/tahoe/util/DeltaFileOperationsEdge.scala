package com.nortevik.sql.transaction.tahoe.util

import java.io.FileNotFoundException

import org.apache.commons.io.IOUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.streaming.CheckpointFileManager

/**
 * File system operations of the table format that the runtime adds: copies of data files from
 * one table or directory to another.
 */
object DeltaFileOperationsEdge extends Logging {

  /**
   * Copies the file `source` of `sourceFs` to `target` of `targetFs`, written atomically through
   * `fileManager`: the target appears whole or not at all. A missing source is skipped when
   * `ignoreMissingFiles`, and fails with `fnfErrorMessage` otherwise. With `expectedFileSize`, a
   * copy of another size fails and leaves no target. With `createDirIfNotExists`, the target's
   * directory is made first.
   */
  def copyFromSourceToTarget(
      sourceFs: FileSystem,
      source: Path,
      targetFs: FileSystem,
      target: Path,
      hadoopConf: Configuration,
      ignoreMissingFiles: Boolean,
      expectedFileSize: Option[Long],
      createDirIfNotExists: Boolean,
      fileManager: CheckpointFileManager,
      fnfErrorMessage: Option[String] = None): Unit = {
    if (!sourceFs.exists(source)) {
      if (ignoreMissingFiles) {
        logWarning(s"Skipping the copy of $source to $target: the source does not exist.")
        return
      }
      throw new FileNotFoundException(
        fnfErrorMessage.map(m => s"$m: $source").getOrElse(s"File $source does not exist."))
    }
    if (createDirIfNotExists) {
      targetFs.mkdirs(target.getParent)
    }
    val in = sourceFs.open(source)
    val out = try {
      fileManager.createAtomic(target, overwriteIfPossible = true)
    } catch {
      case e: Throwable =>
        in.close()
        throw e
    }
    try {
      val copied = IOUtils.copyLarge(in, out)
      expectedFileSize.filter(_ != copied).foreach { expected =>
        throw new IllegalStateException(
          s"Copied $copied bytes of $source to $target; the file has $expected bytes.")
      }
      out.close()
    } catch {
      case e: Throwable =>
        out.cancel()
        throw e
    } finally {
      in.close()
    }
  }
}
