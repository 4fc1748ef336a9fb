/*
 * Implements file-system utilities on top of Hadoop FileSystem. Each string path is first resolved
 * by getPath, which roots relative paths at "/", and then getFS picks the file system for that
 * path using conf. conf is rebuilt on every call from the active Spark session's Hadoop settings,
 * or from plain defaults when there is no session. cp and mv both end in cpRecursive, which walks
 * directories and copies file by file, deleting the sources when moving. The caching and mount
 * methods are declared, but each one throws an unsupported-operation error.
 */
package com.nortevik.service

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, FileStatus, FileUtil, Path}
import com.google.common.base.Charsets.UTF_8

import org.apache.spark.SparkEnv
import org.apache.spark.SparkExceptionEdge.{SparkIllegalArgumentException, SparkUnsupportedOperationException}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession

object FSUtils extends DbfsUtils with Serializable with Logging {
  /**
   * Built fresh on every call, so a change to the session's config is seen by the next operation.
   * It falls back to a default Configuration when no session is active.
   */
  private def conf: Configuration = {
    SparkSession.getActiveSession
      .map { session =>
        session.sessionState.newHadoopConf()
      }.getOrElse(new Configuration())
  }

  /**
   * File system for the configured default scheme, not tied to any path argument.
   */
  def dbfs: FileSystem = FileSystem.get(conf) // scalastyle:ignore

  def ls(dir: String): Seq[FileInfo] = {
    getFS(dir).listStatus(getPath(dir)).map { s =>
      // Directories get a trailing slash on both path and name, so a directory named logs lists
      // with name "logs/". Size and modification time come straight from the status.
      val maybeSlash = if (s.isDir) "/" else ""
      FileInfo(s.getPath + maybeSlash, s.getPath.getName + maybeSlash, s.getLen,
        s.getModificationTime)
    }
  }

  def rm(dir: String, recurse: Boolean): Boolean = {
    // Rejects an empty path and the root itself before any delete is attempted; any other path
    // goes straight to the file system.
    if (dir.isEmpty || dir == "/") {
      sys.error("""Not allowed to delete "/". If you really want to, be creative.""")
    }
    getFS(dir).delete(getPath(dir), recurse)
  }

  /** Remove a file or directory from the file system. */
  def rm(file: String): Boolean = {
    rm(file, recurse = false)
  }

  def mkdirs(dir: String): Boolean = {
    getFS(dir).mkdirs(getPath(dir))
  }

  def cp(from: String, to: String, recurse: Boolean): Boolean = {
    // The status is read before anything is copied, so a missing source fails here with nothing
    // written.
    val fromFileStatus = getFS(from).getFileStatus(getPath(from))
    if (fromFileStatus.isDir && !recurse) {
      throw new SparkIllegalArgumentException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0202",
        messageParameters = Map.empty)
    }
    // Returns true once cpRecursive finishes; failures surface only as exceptions.
    cpRecursive(getFS(from), fromFileStatus, getFS(to), getPath(to), move = false)
    return true
  }

  /** Copies a file or directory, possibly across FileSystems. */
  def cp(from: String, to: String): Boolean = {
    cp(from, to, recurse = false)
  }

  def mv(from: String, to: String, recurse: Boolean): Boolean = {
    val fromPath = getPath(from)
    // Source and target file systems are resolved separately, so a move can cross file systems.
    val fromFS = fromPath.getFileSystem(conf)
    val fromFileStatus = fromFS.getFileStatus(fromPath)
    if (fromFileStatus.isDir && !recurse) {
      throw new SparkIllegalArgumentException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0102",
        messageParameters = Map.empty)
    }
    val toPath = getPath(to)
    val toFS = toPath.getFileSystem(conf)

    if (fromFS == toFS) {
      // Moving a path onto itself copies and deletes nothing: a file reports true and a directory
      // reports false.
      if (fromPath == toPath) {
        return !fromFileStatus.isDir
      }
    }
    if (fromFS == toFS && fromFileStatus.isDir) {
      // Check for destination being a child directory of the source. Only check
      // this if the two filesystems are the same.
      var parent = toPath.getParent
      // Walks up the target's ancestors. Reaching fromPath means the target lies inside the
      // source, as when moving /a to /a/b, which would otherwise copy the tree into itself.
      while (parent != null && parent != fromPath) {
        parent = parent.getParent
      }
      if (parent == fromPath) {
        throw new SparkIllegalArgumentException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0157",
          messageParameters = Map("fromPath" -> s"$fromPath", "toPath" -> s"$toPath"))
      }
    }
    cpRecursive(fromFS, fromFileStatus, toFS, toPath, move = true)
    return true
  }

  /** Moves a file or directory, possibly across FileSystems. */
  def mv(from: String, to: String): Boolean = {
    mv(from, to, recurse = false)
  }

  private def cpRecursive(
      fromFS: FileSystem,
      from: FileStatus,
      toFS: FileSystem,
      to: Path,
      move: Boolean): Unit = {

    if (from.isDir) {
      toFS.mkdirs(to)
      // Each child keeps its own name under the target path and recurses with the same move flag.
      for (file <- fromFS.listStatus(from.getPath)) {
        cpRecursive(fromFS, file, toFS, new Path(to, file.getPath.getName), move)
      }
      // The source directory is deleted non-recursively only after all its children have been
      // moved out, so it is empty by then.
      if (move) {
        fromFS.delete(from.getPath, false)
      }
    } else {
      // Single files go through FileUtil.copy, which deletes the source after copying when move is
      // true.
      FileUtil.copy(fromFS, from.getPath, toFS, to, move, conf)
    }
  }

  /**
   * Returns the first `maxBytes` bytes of the file specified as `file`
   * using UTF-8 decoding. A warning is logged when the content is truncated.
   */
  def head(file: String, maxBytes: Int): String = {
    val (fs, path) = (getFS(file), getPath(file))
    val status = fs.getFileStatus(path)
    if (status.isDir) {
      throw new IllegalArgumentException(s"Cannot head a directory: $file")
    }
    val len = status.getLen
    // Caps the read at maxBytes. A 100-byte file with maxBytes 10 reads 10 bytes and logs the
    // truncation warning; toInt is reached only when len is no larger than maxBytes.
    val useLen = if (len > maxBytes) {
      maxBytes
    } else {
      len.toInt
    }
    val buffer = new Array[Byte](useLen)
    val in = fs.open(path)
    try {
      in.readFully(buffer)
    } finally {
      in.close()
    }
    val str = new String(buffer, UTF_8)
    if (useLen < len) {
      logWarning(s"[Truncated to first $useLen bytes]")
    }
    str
  }

  def head(file: String): String = {
    // Default cap of 65536 bytes.
    head(file, 65536)
  }

  def put(file: String, contents: String, overwrite: Boolean): Boolean = {
    val (fs, path) = (getFS(file), getPath(file))
    // With overwrite false, creating over an existing file fails before anything is written.
    val os = fs.create(path, overwrite)
    val bytes = contents.getBytes(UTF_8)
    try {
      os.write(bytes)
    } finally {
      os.close()
    }
    // The logged count is in UTF-8 bytes, which can exceed the string length for non-ASCII text.
    logInfo(s"Wrote ${bytes.length} bytes.")
    true
  }

  def put(file: String, contents: String): Boolean = {
    put(file, contents, overwrite = false)
  }

  /**
   * This and the caching and mount methods below throw through throwUnsupportedException, whose
   * Nothing result fits any return type.
   */
  override def cacheTable(tableName: String): Boolean =
    throwUnsupportedException("cacheTable")

  override def uncacheTable(tableName: String): Boolean =
    throwUnsupportedException("uncacheTable")

  override def cacheFiles(files: String*): Boolean =
    throwUnsupportedException("cacheFiles")

  override def uncacheFiles(files: String*): Boolean =
    throwUnsupportedException("uncacheFiles")

  override def mount(source: String, mountPoint: String, encryptionType: String,
      owner: String, extraConfigs: scala.collection.Map[String, String]): Boolean =
    throwUnsupportedException("mount")

  override def updateMount(source: String, mountPoint: String, encryptionType: String,
      owner: String, extraConfigs: scala.collection.Map[String, String]): Boolean =
    throwUnsupportedException("updateMount")

  /**
   * Refreshes mount points
   */
  override def refreshMounts(): Boolean = throwUnsupportedException("refreshMounts")

  /**
   * Returns all mount points
   */
  override def mounts(): Seq[Object] = {
    throwUnsupportedException("mounts")
  }

  override def unmount(mountPoint: String): Boolean = throwUnsupportedException("unmount")

  /** Get a full qualified Path from a path that may or may not be qualified. */
  private def getPath(dir: String): Path = {
    // A dir not starting with "/" is resolved under the root, so "tmp/x" becomes "/tmp/x"; a path
    // that starts with "/" is used as given.
    val uri = new URI(null, dir, null)
    if (uri.getScheme == null && !dir.startsWith("/")) {
      // resolve a relative path against the root
      // TODO: We really should not assume the default is relative in DBFS.
      new Path("/", dir)
    } else {
      new Path(dir)
    }
  }

  private def getFS(dir: String): FileSystem = {
    // Only warns here; the file system is still created, with conf possibly falling back to
    // defaults on an executor.
    if (SparkEnv.get != null && SparkEnv.get.executorId != "driver") {
      logWarning(s"Creating file system with default Configurations on the executors. " +
        s"The file system might miss some custom spark confs.")
    }
    getPath(dir).getFileSystem(conf)
  }

  /**
   * Its inferred type is Nothing, which lets every unsupported override use it as its whole body.
   */
  private def throwUnsupportedException(methodName: String) = {
    throw new SparkUnsupportedOperationException(
      errorClass = "_LEGACY_ERROR_TEMP_DBR_0187",
      messageParameters = Map("methodName" -> s"$methodName"))
  }
}
