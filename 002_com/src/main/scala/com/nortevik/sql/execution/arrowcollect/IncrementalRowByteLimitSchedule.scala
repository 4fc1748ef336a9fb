package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.rdd.RDD

private[arrowcollect] class IncrementalRowByteLimitSchedule[
    T <: BatchedResult,
    R <: _root_.org.apache.spark.SparkResult[T]](
      rdd: RDD[T],
      result: SparkResultBuilder[T, R],
      rowLimit: Int,
      byteLimit: Long,
      initialCount: Int)
    extends IncrementalLimitScheduleBase[R, T](rdd, result, initialCount) {

  /**
   * Read as Long so both totals pass through the same extrapolation signature.
   */
  private def totalRowsCollected: Long = result.getTotalRowsCollected

  private def totalBytesCollected: Long = result.getTotalDataCollected

  // The output has reached either the row or byte limit.
  override def hasReachedLimit: Boolean = totalBytesCollected >= byteLimit ||
    totalRowsCollected >= rowLimit

  override def extrapolateFrom(partsScanned: Int): Int = {
    // Extrapolate by both row and byte limit, and scan however many partitions is less.
    val rowEst = IncrementalCollectSchedule.extrapolatePartitions(
      partsScanned,
      totalRowsCollected,
      rowLimit
    )
    val byteEst = IncrementalCollectSchedule.extrapolatePartitions(
      partsScanned,
      totalBytesCollected,
      byteLimit
    )
    // The smaller estimate wins: if rows suggest 54 partitions and bytes suggest 10, only 10 are
    // scanned, so neither limit is overshot by the larger guess.
    rowEst min byteEst
  }
}
