/*
 * Caps an incremental collect by bytes: the shared base walks the RDD's partitions in growing
 * ranges, and this subclass decides when to stop and how far to grow from the builder's byte
 * total.
 */
package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.rdd.RDD

private[arrowcollect] class IncrementalByteLimitSchedule[
    T <: BatchedResult,
    R <: _root_.org.apache.spark.SparkResult[T]](
      rdd: RDD[T],
      result: SparkResultBuilder[T, R],
      byteLimit: Long,
      initialCount: Int)
    extends IncrementalLimitScheduleBase[R, T](rdd, result, initialCount) {

  private def totalBytesCollected = result.getTotalDataCollected

  override def hasReachedLimit: Boolean = totalBytesCollected >= byteLimit

  override def extrapolateFrom(partsScanned: Int): Int = {
    IncrementalCollectSchedule.extrapolatePartitions(
      partsScanned,
      totalBytesCollected,
      byteLimit
    )
  }
}
