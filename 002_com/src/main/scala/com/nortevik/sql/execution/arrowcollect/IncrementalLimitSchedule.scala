/*
 * Row-capped counterpart of the byte schedule: the base hands out partition ranges until the
 * builder's row total reaches limit, sizing each later range from rows gathered per partition
 * scanned.
 */
package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.rdd.RDD

private[arrowcollect] class IncrementalLimitSchedule[T <: BatchedResult, R <: _root_.org.apache.spark.SparkResult[T]](
      rdd: RDD[T],
      result: SparkResultBuilder[T, R],
      limit: Int,
      initialCount: Int)
    extends IncrementalLimitScheduleBase[R, T](rdd, result, initialCount) {
  private def totalRowsCollected = result.getTotalRowsCollected

  override def hasReachedLimit: Boolean = totalRowsCollected >= limit

  override def extrapolateFrom(partsScanned: Int): Int = {
    IncrementalCollectSchedule.extrapolatePartitions(partsScanned, totalRowsCollected, limit)
  }
}
