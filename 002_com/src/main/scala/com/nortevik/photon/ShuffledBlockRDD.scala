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

/** A partition of a [[ShuffledBlockRDD]]: the shuffle blocks that `spec` names. */
private final case class ShuffledBlockRDDPartition(index: Int, spec: ShufflePartitionSpec)
  extends Partition

/**
 * Reads the blocks of a Photon shuffle as they were written, one stream a block, for the native
 * shuffle source to decode. Each partition reads the blocks its [[ShufflePartitionSpec]] names;
 * without specs, partition i reads reduce partition i of every map task.
 *
 * @param lazyPrefetching when set, the blocks of a partition are fetched only once its streams are
 *                        first asked for, not as soon as the task starts reading the partition.
 */
class ShuffledBlockRDD(
    @transient var dependency: ShuffleDependency[Int, _, _],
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
    Array.tabulate[Partition](partitionSpecs.length) { i =>
      ShuffledBlockRDDPartition(i, partitionSpecs(i))
    }
  }

  override def compute(split: Partition, context: TaskContext): Iterator[InputStream] = {
    val shuffleId = dependency.shuffleId
    val numMappers = dependency.rdd.partitions.length
    val numReducers = dependency.partitioner.numPartitions
    val readMetrics = SQLShuffleReadMetricsReporterEdge.forTask(context, metrics)
    // (startMapIndex, endMapIndex, startPartition, endPartition) of the blocks to read.
    val (startMap, endMap, startReducer, endReducer) =
      split.asInstanceOf[ShuffledBlockRDDPartition].spec match {
        case CoalescedPartitionSpec(startReducerIndex, endReducerIndex, _) =>
          (0, numMappers, startReducerIndex, endReducerIndex)
        case PartialReducerPartitionSpec(reducerIndex, startMapIndex, endMapIndex, _) =>
          (startMapIndex, endMapIndex, reducerIndex, reducerIndex + 1)
        case PartialMapperPartitionSpec(mapIndex, startReducerIndex, endReducerIndex) =>
          (mapIndex, mapIndex + 1, startReducerIndex, endReducerIndex)
        case CoalescedMapperPartitionSpec(startMapIndex, endMapIndex, _) =>
          (startMapIndex, endMapIndex, 0, numReducers)
      }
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
