// Stand-in for a member that the private Spark fork added to RocksDBFileManager:
// `getNumDbfsSSTFiles`, the number of SST files that the manager keeps in its cloud directory.
// Stock Spark 3.4 keeps the root directory and Hadoop conf private, so they are read by
// reflection. Callers import `org.apache.spark.sql.execution.streaming.state.RocksDBFileManagerEdge._`.
package org.apache.spark.sql.execution.streaming.state

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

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
      val fs = sstDir.getFileSystem(field[Configuration]("hadoopConf"))
      if (fs.exists(sstDir)) fs.listStatus(sstDir).count(_.isFile).toLong else 0L
    }
  }
}
