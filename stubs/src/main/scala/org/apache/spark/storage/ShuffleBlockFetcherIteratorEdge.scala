// Stands in for the private Spark fork's raw shuffle block read: the streams of a range of shuffle
// blocks, fetched as stock Spark's BlockStoreShuffleReader fetches them (ShuffleBlockFetcherIterator,
// MapOutputTracker and TempShuffleReadMetrics are private[spark] in stock Spark), but handed over
// undeserialized.
package org.apache.spark.storage

import java.io.InputStream

import org.apache.spark.{SparkEnv, TaskContext}
import org.apache.spark.internal.config
import org.apache.spark.shuffle.ShuffleReadMetricsReporter

object ShuffleBlockFetcherIteratorEdge {

  /**
   * The streams of the blocks of reduce partitions [startPartition, endPartition) written by map
   * tasks [startMapIndex, endMapIndex) of shuffle `shuffleId`; the fetch starts when this is
   * called.
   */
  def fetchBlockStreams(
      context: TaskContext,
      shuffleId: Int,
      startMapIndex: Int,
      endMapIndex: Int,
      startPartition: Int,
      endPartition: Int,
      readMetrics: ShuffleReadMetricsReporter): Iterator[InputStream] = {
    val env = SparkEnv.get
    val conf = env.conf
    val blocksByAddress = env.mapOutputTracker.getMapSizesByExecutorId(
      shuffleId, startMapIndex, endMapIndex, startPartition, endPartition)
    new ShuffleBlockFetcherIterator(
      context,
      env.blockManager.blockStoreClient,
      env.blockManager,
      env.mapOutputTracker,
      blocksByAddress,
      (_, in) => in,
      conf.get(config.REDUCER_MAX_SIZE_IN_FLIGHT) * 1024 * 1024,
      conf.get(config.REDUCER_MAX_REQS_IN_FLIGHT),
      conf.get(config.REDUCER_MAX_BLOCKS_IN_FLIGHT_PER_ADDRESS),
      conf.get(config.MAX_REMOTE_BLOCK_SIZE_FETCH_TO_MEM),
      conf.get(config.SHUFFLE_MAX_ATTEMPTS_ON_NETTY_OOM),
      conf.get(config.SHUFFLE_DETECT_CORRUPT),
      conf.get(config.SHUFFLE_DETECT_CORRUPT_MEMORY),
      conf.get(config.SHUFFLE_CHECKSUM_ENABLED),
      conf.get(config.SHUFFLE_CHECKSUM_ALGORITHM),
      readMetrics,
      false).map(_._2)
  }
}
