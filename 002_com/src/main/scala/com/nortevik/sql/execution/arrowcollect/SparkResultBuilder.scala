package com.nortevik.sql.execution.arrowcollect

import scala.collection.mutable

import org.apache.spark.SparkResult
import org.apache.spark.sql.types.StructType

/**
 * Base builder class to build different types of SparkResult
 *
 * @tparam T type of TaskResult which the builder accepts through the `addResult` method
 * @tparam R type of SparkResult which the builder is building
 */
trait SparkResultBuilder[T, R <: SparkResult[T]] {

  /** Add one task's result to the SparkResultBuilder object
   *
   * @param partition The partition number of the task.
   * @param taskResult Task result sent back to the driver and added to the builder
   */
  def addResult(partition: Int)(taskResult: T): Unit

  /** Add a group of task results to the SparkResultBuilder object
   *
   * @param partition The partition number of the task
   * @param taskResults Task results sent back to the driver
   */
  def addResults(partition: Int)(taskResults: Array[T]): Unit = {
    // Batches are added in array order, all under the same partition index.
    for (taskResult <- taskResults) {
      addResult(partition)(taskResult)
    }
  }

  /** After adding all task results, build the final SparkResult object
   *
   */

  def finalizeResults(): R

  /** After adding all task results, return how much data (bytes) is collected
   *
   */
  def getTotalDataCollected: Long

  /** After adding all task results, return how many rows are collected
   *
   */
  def getTotalRowsCollected: Int

  /** Close all allocated resources from this result builder
   */
  def discard(): Unit
}

/**
 * A [[SparkResultBuilder]] that will keep track of partition information (partition to size)
 */
trait HybridSparkResultBuilder[
  T <: BatchedResult,
  R <: SparkResult[T]] extends SparkResultBuilder[T, R] {

  // Keep track of partitionBuckets, map(bucket -> partitionCount)
  // where the bucket represents an approximate size of a partition.
  // e.g. map(1MB->2, 5MB->3) means there are 2 partitions less than 1 mb, and 3 partitions ~ 5mb.
  private val _partitionBuckets = mutable.Map[Long, Int]().withDefaultValue(0)

  /**
   * This is a snapshot copy that drops the default, so a bucket with no partitions is absent
   * rather than 0.
   */
  def partitionBuckets: Map[Long, Int] = _partitionBuckets.toMap

  /**
   * The compressed sizes of all batches are summed and recorded as one bucket entry. Each
   * partition must therefore come through exactly one addResults call. Batches added through
   * addResult alone are never bucketed.
   */
  override def addResults(partition: Int)(taskResults: Array[T]): Unit = {
    var partitionSize = 0L
    for (taskResult <- taskResults) {
      addResult(partition)(taskResult)
      partitionSize = partitionSize + taskResult.compressedBytes
    }
    addToPartitionBuckets(partitionSize)
  }

  /**
   * For example, a 3 MiB partition goes to the 5 MiB bucket. Exactly 1 MiB, or an empty partition,
   * goes to 1 MiB, and 200 MiB goes to 0.
   */
  private def addToPartitionBuckets(taskSize: Long): Unit = {
    // we only use the defined buckets: a size goes to the smallest bucket that fits it,
    // and sizes above the largest bucket are counted under 0
    val bucket = HybridSparkResultBuilder.buckets.find(taskSize <= _).getOrElse(0L)
    _partitionBuckets(bucket) += 1
  }
}

object HybridSparkResultBuilder {
  /**
   * Keep these in ascending order, because find takes the first bucket that fits. No bucket may be
   * 0, since 0 marks oversize partitions.
   */
  val buckets: Seq[Long] = Seq(1L << 20, 5L << 20, 10L << 20, 20L << 20, 52480000L, 100L << 20)
}

/**
 * A trait for Spark Result builders that have inlined data
 * @tparam T Inlined Task result type. Must extend InlinedBatch.
 * @tparam R Spark Result type. Must extend SparkResultExtended
 */
trait InlinedSparkResultBuilder[T <: InlinedBatch, R <: SparkResultExtended[T]]
    extends HybridSparkResultBuilder[T, R] {
  override def finalizeResults(): R

  /**
   * Iterates the inlined task results together with their partition index.
   *
   * @param overrideRowCountToLimit Sometimes we only want to return a subset of local iterator
   *                                to the client.
   * @return Iterator of partitionIndex, and its result batch
   */
  def scalaIteratorWithPartitionIndex(overrideRowCountToLimit:Boolean): Iterator[(Int, T)]

  /**
   * Trimming the inlined task results by applying the limits.
   */
  def trimToLimit(schema: StructType, timeZoneId: String, useCompression: Boolean): Unit
}
