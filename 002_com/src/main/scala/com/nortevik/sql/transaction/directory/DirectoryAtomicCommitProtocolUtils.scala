package com.nortevik.sql.transaction.directory

import java.io.IOException

import org.apache.hadoop.fs.{FileAlreadyExistsException, FileSystem, Path}

import org.apache.spark.internal.Logging

object DirectoryAtomicCommitProtocolUtils extends Logging {
  def logPrefix(fs: FileSystem): String = s"[DACP, ${fs.getClass.getCanonicalName}]"

  def isFileAlreadyExistsException(throwable: Throwable): Boolean = throwable match {
    case _: FileAlreadyExistsException =>
      true
    // Some file systems report an existing file only through the IOException message.
    case e: IOException if e.getMessage != null && e.getMessage.contains("already exists") =>
      true
    case _ =>
      false
  }

  def createOrOverwriteEmptyFile(fs: FileSystem, path: Path): Unit = try {
    // Overwriting with an empty file updates the marker's modification time whether or not the
    // file already existed.
    fs.create(path, true).close()
  } catch {
    case e: Throwable if isFileAlreadyExistsException(e) =>
      // Ignoring this exception because this function is just trying to write the file regardless
      // of whether it already exists or not.
      logWarning(s"${logPrefix(fs)} Ignoring $e", e)
  }
}
