// Stands in for members that the private Spark fork added to Broadcast and TorrentBroadcast: the
// element class tag of a broadcast and the blocks a torrent broadcast holds (readBlocks), which
// stock Spark keeps private to the class.
package org.apache.spark.broadcast

import scala.reflect.ClassTag

import org.apache.spark.storage.BlockData

object BroadcastEdge {
  implicit class BroadcastEdgeOps[T](broadcast: Broadcast[T]) {
    /** The class tag the torrent broadcast was built with (its constructor's evidence). */
    def getClassTag: ClassTag[T] = {
      val f = classOf[TorrentBroadcast[_]].getDeclaredField("evidence$1")
      f.setAccessible(true)
      f.get(broadcast).asInstanceOf[ClassTag[T]]
    }
  }

  implicit class TorrentBroadcastEdgeOps[T](broadcast: TorrentBroadcast[T]) {
    /** Fetches the broadcast's blocks, from the local block manager or remote executors. */
    def readBlocks(): Array[BlockData] = {
      val m = classOf[TorrentBroadcast[_]].getDeclaredMethod("readBlocks")
      m.setAccessible(true)
      m.invoke(broadcast).asInstanceOf[Array[BlockData]]
    }
  }
}
