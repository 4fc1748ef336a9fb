// Stand-in for `BlockManagerMaster.findAndRemoveBlock`, which the private Spark fork added: it
// removes a block from every block manager that holds it, as the stock `removeBlock` does. Callers
// import `org.apache.spark.storage.BlockManagerMasterEdge._`.
package org.apache.spark.storage

object BlockManagerMasterEdge {
  implicit class BlockManagerMasterEdgeOps(master: BlockManagerMaster) {
    def findAndRemoveBlock(blockId: BlockId): Unit = master.removeBlock(blockId)
  }
}
