// Stand-in for `CheckpointFileManager.createAtomicIfAbsent`, a member the private Spark fork
// added: the stock `createAtomic` that never overwrites, so closing the stream fails when the
// file is already there. Callers import
// `org.apache.spark.sql.execution.streaming.CheckpointFileManagerEdge._`.
package org.apache.spark.sql.execution.streaming

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.execution.streaming.CheckpointFileManager.CancellableFSDataOutputStream

object CheckpointFileManagerEdge {

  implicit class CheckpointFileManagerEdgeOps(fm: CheckpointFileManager) {
    /** A stream that writes `path` atomically on close, unless it exists by then. */
    def createAtomicIfAbsent(path: Path): CancellableFSDataOutputStream =
      fm.createAtomic(path, overwriteIfPossible = false)
  }
}
