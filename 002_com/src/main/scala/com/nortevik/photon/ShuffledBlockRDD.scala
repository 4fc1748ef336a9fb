package com.nortevik.photon

import java.io.InputStream

import org.apache.spark.{Dependency, Partition, ShuffleDependency, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.execution.{
  CoalescedMapperPartitionSpec,
  CoalescedPartitionSpec,
  PartialMapperPartitionSpec,
  PartialReducerPartitionSpec,
  ShufflePartitionSpec
}
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLShuffleReadMetricsReporterEdge}
import org.apache.spark.storage.ShuffleBlockFetcherIteratorEdge

/**
 * A partition of a [[ShuffledBlockRDD]]: the blocks of reduce partitions [startReducer,
 * endReducer) written by map tasks [startMap, endMap).
 */
private final case class ShuffledBlockRDDPartition(
    index: Int,
    startMap: Int,
    endMap: Int,
    startReducer: Int,
    endReducer: Int) extends Partition

/**
 * Reads the blocks of a Photon shuffle as they were written, one stream a block, for the native
 * shuffle source to decode. Each partition reads the blocks its [[ShufflePartitionSpec]] names;
 * without specs, partition i reads reduce partition i of every map task.
 *
 * @param lazyPrefetching when set, the blocks of a partition are fetched only once its streams are
 *                        first asked for, not as soon as the task starts reading the partition.
 */
class ShuffledBlockRDD(
    var dependency: ShuffleDependency[Int, _, _],
    metrics: Map[String, SQLMetric],
    partitionSpecs: Array[ShufflePartitionSpec],
    lazyPrefetching: Boolean)
  extends RDD[InputStream](dependency.rdd.context, Nil) {

  def this(
      dependency: ShuffleDependency[Int, _, _],
      metrics: Map[String, SQLMetric],
      lazyPrefetching: Boolean) = {
    this(
      dependency,
      metrics,
      Array.tabulate[ShufflePartitionSpec](dependency.partitioner.numPartitions) { i =>
        CoalescedPartitionSpec(i, i + 1)
      },
      lazyPrefetching)
  }

  override def getDependencies: Seq[Dependency[_]] = List(dependency)

  override protected def getPartitions: Array[Partition] = {
    val numMappers = dependency.rdd.partitions.length
    val numReducers = dependency.partitioner.numPartitions
    Array.tabulate[Partition](partitionSpecs.length) { i =>
      partitionSpecs(i) match {
        case CoalescedPartitionSpec(startReducerIndex, endReducerIndex, _) =>
          ShuffledBlockRDDPartition(i, 0, numMappers, startReducerIndex, endReducerIndex)
        case PartialReducerPartitionSpec(reducerIndex, startMapIndex, endMapIndex, _) =>
          ShuffledBlockRDDPartition(i, startMapIndex, endMapIndex, reducerIndex, reducerIndex + 1)
        case PartialMapperPartitionSpec(mapIndex, startReducerIndex, endReducerIndex) =>
          ShuffledBlockRDDPartition(i, mapIndex, mapIndex + 1, startReducerIndex, endReducerIndex)
        case CoalescedMapperPartitionSpec(startMapIndex, endMapIndex, _) =>
          ShuffledBlockRDDPartition(i, startMapIndex, endMapIndex, 0, numReducers)
      }
    }
  }

  override def compute(split: Partition, context: TaskContext): Iterator[InputStream] = {
    val shuffleId = dependency.shuffleId
    val readMetrics = SQLShuffleReadMetricsReporterEdge.forTask(context, metrics)
    val ShuffledBlockRDDPartition(_, startMap, endMap, startReducer, endReducer) = split
    def fetch(): Iterator[InputStream] = ShuffleBlockFetcherIteratorEdge.fetchBlockStreams(
      context, shuffleId, startMap, endMap, startReducer, endReducer, readMetrics)
    if (lazyPrefetching) {
      new Iterator[InputStream] {
        private lazy val streams = fetch()
        override def hasNext: Boolean = streams.hasNext
        override def next(): InputStream = streams.next()
      }
    } else {
      fetch()
    }
  }

  override def clearDependencies(): Unit = {
    super.clearDependencies()
    dependency = null
  }
}
