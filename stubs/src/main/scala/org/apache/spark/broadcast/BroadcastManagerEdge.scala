// Stand-in for the private Spark fork, which added `newBroadcastFromBlocks` to BroadcastManager: a
// broadcast made on this side from the serialized blocks of a broadcast of another JVM (a Spark
// Service client). Callers outside Spark's packages import
// `org.apache.spark.broadcast.BroadcastManagerEdge._`.
package org.apache.spark.broadcast

import java.io.InputStream
import java.nio.ByteBuffer

import scala.reflect.ClassTag

import org.apache.spark.SparkEnv
import org.apache.spark.io.CompressionCodec
import org.apache.spark.internal.config.BROADCAST_COMPRESS
import org.apache.spark.util.io.ChunkedByteBuffer

object BroadcastManagerEdge {
  implicit class BroadcastManagerEdgeOps(manager: BroadcastManager) {

    /** Reads the value from the torrent blocks `blocks` and broadcasts it from this JVM. */
    def newBroadcastFromBlocks[T](blocks: Array[ByteBuffer], classTag: ClassTag[T]): Broadcast[T] = {
      val env = SparkEnv.get
      val codec =
        if (env.conf.get(BROADCAST_COMPRESS)) Some(CompressionCodec.createCodec(env.conf)) else None
      val streams: Array[InputStream] = blocks.map(b => new ChunkedByteBuffer(b).toInputStream())
      val value = TorrentBroadcast.unBlockifyObject[T](streams, env.serializer, codec)(classTag)
      manager.newBroadcast[T](value, isLocal = false)(classTag)
    }
  }
}
