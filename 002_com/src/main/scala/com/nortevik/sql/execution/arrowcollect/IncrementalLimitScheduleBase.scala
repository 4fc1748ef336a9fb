/*
 * Hands out consecutive partition ranges, one per job, until every partition is covered or the
 * subclass reports its limit reached. The first range holds initialCount partitions, later ones a
 * count extrapolated from the builder's totals.
 */
package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.rdd.RDD

private[arrowcollect] abstract class IncrementalLimitScheduleBase[
    R <: _root_.org.apache.spark.SparkResult[T],
    T <: BatchedResult](
      rdd: RDD[T],
      result: SparkResultBuilder[T, R],
      initialCount: Int) extends IncrementalCollectSchedule {
  private var offset = 0
  private val partitions: Range = rdd.partitions.indices
  private val partitionCount = partitions.length

  override def hasNext: Boolean = {
    offset < partitions.size && !hasReachedLimit
  }

  override def next(): PartitionSet = {
    val currentOffset = offset
    // Clamped to the partition count, e.g. offset 8, try 8, count 10 gives range 8 until 10.
    val nextOffset = (offset + numPartsToTry) min partitionCount
    offset = nextOffset
    PartitionSet(currentOffset until nextOffset)
  }

  protected def hasReachedLimit: Boolean

  private def numPartsToTry: Int = {
    val partsScanned = offset
    if (partsScanned > 0) {
      extrapolateFrom(partsScanned)
    } else {
      initialCount
    }
  }

  protected def extrapolateFrom(partsScanned: Int): Int
}
