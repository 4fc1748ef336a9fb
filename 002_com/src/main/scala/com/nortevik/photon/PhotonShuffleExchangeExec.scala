package com.nortevik.photon

import com.nortevik.spark.util.FrameProfiler

import java.io.InputStream

import scala.concurrent.Future

import org.apache.spark.MapOutputStatisticsEdge.MapOutputStatistics
import org.apache.spark.ShuffleDependency
import org.apache.spark.rdd.RDD
import org.apache.spark.shuffle.sort.{SpillInfoEdge => SpillInfo}
import org.apache.spark.sql.execution.ShufflePartitionSpec
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLike
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.metric.{
  SQLShuffleReadMetricsReporterEdge => SQLShuffleReadMetricsReporter
}
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.SparkContextEdge._

abstract class PhotonShuffleExchangeExec(val lazyPrefetching: Boolean)
    extends Exchange with ShuffleExchangeLike with PhotonExec {

  def preShuffleRDD: RDD[SpillInfo]

  override def numMappers: Int = shuffleDependency.rdd.getNumPartitions
  /**
   * This reads the partitioner, so it reflects any update to numOutputPartitions, unlike
   * `outputPartitioning.numPartitions`.
   */
  override def numPartitions: Int = shuffleDependency.partitioner.numPartitions

  /**
   * Starts as the number of partitions of the output partitioning and may be updated during
   * pre-shuffle RDD preparation.
   */
  var numOutputPartitions: Int = outputPartitioning.numPartitions

  def shuffleId: Int = shuffleDependency.shuffleId

  /** A [[ShuffleDependency]] over the pre-shuffle spill infos, split into `numOutputPartitions`. */
  lazy val shuffleDependency: ShuffleDependency[Int, _, _] =
    // Arguments are evaluated left to right, so `preShuffleRDD` is forced before
    // `numOutputPartitions` is read. Any update it makes is therefore seen by the partitioner.
    // After this lazy val is set, later updates are ignored.
    FrameProfiler.record("PhotonShuffleExchangeExec", "shuffleDependency") {
      // Every record gets key 0, so the key carries no routing information.
      new ShuffleDependency(
        preShuffleRDD.mapPartitionsInternal(_.map((0, _))),
        new MetadataOnlyPartitioner(numOutputPartitions))
    }

  @transient
  override lazy protected val mapOutputStatisticsFuture: Future[MapOutputStatistics] = {
    // With no map partitions, no map stage is submitted and the future completes with null
    // statistics.
    if (shuffleDependency.rdd.getNumPartitions == 0) {
      Future.successful(null)
    } else {
      sparkContext.submitMapStage(shuffleDependency)
    }
  }

  lazy val fetchMetrics: Map[String, SQLMetric] =
    SQLShuffleReadMetricsReporter.createShuffleBlockFetchMetrics(sparkContext)

  def executeShuffle(): RDD[InputStream] = {
    new ShuffledBlockRDD(
      shuffleDependency,
      fetchMetrics, lazyPrefetching = lazyPrefetching)
  }

  /**
   * Returns a [[ShuffledBlockRDD]] that will read shuffle blocks that are organized and requested
   * according to the partitions specified by `partitionSpecs`. This method is expected to be called
   * by Spark AQE, after the mapOutputStatisticsFuture is completed.
   */
  override def getShuffleRDD(partitionSpecs: Array[ShufflePartitionSpec]): RDD[_] = {
    new ShuffledBlockRDD(
      shuffleDependency,
      fetchMetrics,
      partitionSpecs,
      lazyPrefetching = lazyPrefetching)
  }

  override def stringArgs: Iterator[Any] = {
    // Drop the last two arguments and append the node id to match the format of other nodes.
    super.stringArgs.toSeq.dropRight(2).toIterator ++ Iterator(s"[id=#$id]")
  }
}
