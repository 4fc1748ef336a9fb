package com.nortevik.sql.execution.arrowcollect

import org.apache.spark._
import org.apache.spark.rdd.RDD

/**
 * A schedule that fetches all partitions in a single Spark job.
 */
private[arrowcollect] class SingleExecutionSchedule[T <: BatchedResult, R <: SparkResult[T]](
    rdd: RDD[T],
    result: SparkResultBuilder[T, R]
) extends IncrementalCollectSchedule {
  /**
   * Yields exactly one set holding every partition index, even when the RDD has no partitions.
   */
  private val iter = Iterator.single(PartitionSet(rdd.partitions.indices))

  override def hasNext: Boolean = iter.hasNext

  override def next(): PartitionSet = PartitionSet(iter.next().partitions)
}
