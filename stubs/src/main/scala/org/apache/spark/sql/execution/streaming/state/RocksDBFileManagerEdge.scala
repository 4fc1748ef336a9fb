// Stand-in for members that the private Spark fork added to RocksDBFileManager:
// `getNumDbfsSSTFiles`, the number of SST files that the manager keeps in its cloud directory, and
// `getRemoteMetadata`, the checkpoint metadata of one version.
// Stock Spark 3.4 keeps the root directory and its file system private, so they are read by
// reflection (the Hadoop conf field is cleared once the manager's checkpoint file manager is
// made). Callers import `org.apache.spark.sql.execution.streaming.state.RocksDBFileManagerEdge._`.
package org.apache.spark.sql.execution.streaming.state

import java.io.{File, FileNotFoundException}

import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.util.Utils

import com.nortevik.sql.streaming.state.StateStoreRetryableException

object RocksDBFileManagerEdge {
  implicit class RocksDBFileManagerEdgeOps(fileManager: RocksDBFileManager) {
    private def field[T](name: String): T = {
      val f = classOf[RocksDBFileManager].getDeclaredField(name)
      f.setAccessible(true)
      f.get(fileManager).asInstanceOf[T]
    }

    /** Number of files under the manager's `SSTs` directory; 0 when it does not exist yet. */
    def getNumDbfsSSTFiles(): Long = {
      val sstDir = new Path(field[String]("dfsRootDir"), "SSTs")
      val fs = field[FileSystem]("fs")
      if (fs.exists(sstDir)) fs.listStatus(sstDir).count(_.isFile).toLong else 0L
    }

    /**
     * The checkpoint metadata of one version, read from the version's zip file in the cloud
     * directory into `localDir` without loading the version's files. A version whose zip file is
     * missing fails with a `StateStoreRetryableException` caused by the `FileNotFoundException`.
     */
    def getRemoteMetadata(version: Long, localDir: File): RocksDBCheckpointMetadata = {
      val zipFile = new Path(field[String]("dfsRootDir"), s"$version.zip")
      val fs = field[FileSystem]("fs")
      try {
        Utils.unzipFilesFromFile(fs, zipFile, localDir)
      } catch {
        case e: FileNotFoundException =>
          throw new StateStoreRetryableException(s"Could not read $zipFile", e)
      }
      RocksDBCheckpointMetadata.readFromFile(new File(localDir, "metadata"))
    }
  }
}
