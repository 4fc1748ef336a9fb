package com.nortevik.sql.io.caching

import java.io.{File, IOException}

import org.apache.spark.internal.Logging
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Manages the local directories that are used by the DiskCache for the SSD disk.
 *
 * [[baseDirs]] specifies the base directories for the cache, and `numLevels` specifies the
 * number of levels of sub directories. The subdirectory names are in hex.
 */
class CacheDiskManager(val baseDirs: Array[File], val numLevels: Int = 2)
    extends Logging {

  // Every cache entry is mapped onto one of these directories, so at least one is required.
  require(baseDirs.length > 0, "Base directories cannot be empty.")
  require(numLevels >= 0, "Number of levels of subdirectories must non-negative")

  private[this] val localDirs = createSubDirectories()

  private def createSubDirectories(): Array[File] = {
    // Creates 256 hex-named subdirectories per level, down to `numLevels` levels.
    def createSubDirs(root: File, level: Int = 0): Unit = {
      if (level < numLevels) {
        for (i <- 0 until 256) {
          val sub = new File(root, f"$i%02x")
          sub.mkdir()
          createSubDirs(sub, level + 1)
        }
      }
    }

    // Base directories whose creation throws IOException are dropped, so localDirs can be shorter
    // than baseDirs and entries are spread only over the ones kept.
    baseDirs.flatMap { path =>
      logInfo(s"Creating local directory $path for Databricks cache.")
      try {
        path.mkdirs()
        createSubDirs(path)
        Some(path)
      } catch {
        case e: IOException =>
          logError(s"Failed to create local sub directories in $path. Ignoring this directory.", e)
          None
      }
    }
  }

  def getFile(entryId: Long): File = {
    // entryId must be non-negative, otherwise the remainder and thus the index is negative.
    // Example: two local dirs, numLevels 2, entryId 0x1234 gives dir 0 and path
    // "1a/09/0000000000001234".
    val rootDir = localDirs((entryId % localDirs.length).toInt)
    var k = entryId / localDirs.length
    val path = new StringBuilder
    for (_ <- 0 until numLevels) {
      // Takes the lowest byte first, so each level names one of the 256 subdirectories created at
      // startup.
      path.append(f"${k & 0xffL}%02x")
      k >>>= 8L
      path.append(File.separatorChar)
    }
    path.append(f"$entryId%016x")
    new File(rootDir, path.toString())
  }

  def listLocalDirs(): Seq[String] = {
    localDirs.map(_.getAbsolutePath)
  }

  def listFiles(): Seq[String] = {
    localDirs.flatMap(Utils.recursiveList).filter(_.isFile()).map(_.getAbsolutePath)
  }

  def stop(): Unit = {
    baseDirs.foreach(CachingUtils.removeLocalDirectory)
  }
}
