// Stand-in for the private Spark fork's ContextCleaner.registerBlockForCleanUp: the block is
// removed from the cluster once the object it belongs to is garbage collected. Callers import
// `org.apache.spark.ContextCleanerEdge._`.
package org.apache.spark

import java.lang.ref.Cleaner

import org.apache.spark.storage.BlockId

object ContextCleanerEdge {
  private val referenceCleaner = Cleaner.create()

  implicit class ContextCleanerEdgeOps(cleaner: ContextCleaner) {
    def registerBlockForCleanUp(referent: AnyRef, blockId: BlockId): Unit = {
      val master = SparkEnv.get.blockManager.master
      referenceCleaner.register(referent, () => master.removeBlock(blockId))
    }
  }
}
