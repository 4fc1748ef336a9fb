/*
 * Collects result batches in memory, one buffer per partition index, and keeps running row and
 * byte totals as each batch is added. After finalizeResults, addResults calls fail its guard, and
 * the returned result reads this builder's fields directly rather than a copy. Iteration yields
 * batches in partition order and, with a row limit, stops at batch granularity.
 */
package com.nortevik.sql.execution.arrowcollect

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

import org.apache.spark.sql.types.StructType

/**
 * An implementation of [[com.nortevik.sql.execution.arrowcollect.InlinedSparkResultBuilder]]
 * that keeps the results in memory.
 */
class InMemoryInlinedResultBuilder[T <: InlinedBatch : ClassTag](
    numPartitions: Int,
    rowLimit: Option[Int])
  extends InlinedSparkResultBuilder[T, SparkResultExtended[T]] {

  /**
   * Indexed by partition id, so a partition outside 0 until numPartitions throws on append.
   */
  private var batches: Array[ArrayBuffer[T]] = Array.fill(numPartitions)(new ArrayBuffer[T]())
  private var totalRowsCollected: Int = 0
  private var totalBytesCollected: Long = 0

  private var finalized = false

  override def addResults(partition: Int)(taskResults: Array[T]): Unit = {
    // The guard runs before delegating, so a finalized builder rejects new batches.
    require(
      !finalized,
      "Spark result cannot be updated since it has already been finalized")
    super.addResults(partition)(taskResults)
  }

  override def addResult(partition: Int)(taskResult: T): Unit = {
    totalRowsCollected += taskResult.rowCount
    totalBytesCollected += taskResult.uncompressedBytes
    batches(partition).append(taskResult)
  }

  override def scalaIteratorWithPartitionIndex(
      overrideRowCountToLimit: Boolean): Iterator[(Int, T)] = {
    require(
      overrideRowCountToLimit,
      "overrideRowCountToLimit must be set to true")

    // Order is ascending partition id, then the order batches were appended within each partition.
    val iter = batches.iterator.zipWithIndex.flatMap {
      case (partition, partitionId) => partition.map(batch => (partitionId, batch))
    }

    if (rowLimit.isEmpty) {
      return iter
    }

    new Iterator[(Int, T)] {
      private val limit = rowLimit.get
      private var totalRows = 0

      override def hasNext: Boolean = {
        // The limit is checked before each batch, so the batch that crosses it is still returned:
        // with limit 10 and batches of 6 rows, two batches (12 rows) are yielded.
        iter.hasNext && totalRows < limit
      }

      override def next(): (Int, T) = {
        if (!hasNext) {
          throw new NoSuchElementException()
        }
        val (p, batch) = iter.next()
        totalRows += batch.rowCount
        (p, batch)
      }
    }
  }

  override def trimToLimit(schema: StructType, timeZoneId: String, useCompression: Boolean)
    : Unit = {
    val clazz = implicitly[ClassTag[T]].runtimeClass.getCanonicalName
    throw new IllegalArgumentException(s"result format: $clazz is not supported inline")
  }

  override def finalizeResults(): SparkResultExtended[T] = {
    finalized = true

    val base = this
    new SparkResultExtended[T] {
      override def totalUncompressedBytesCollected: Long = base.totalBytesCollected

      // The same value as the uncompressed total is reported.
      override def totalCompressedBytesCollected: Long = totalUncompressedBytesCollected

      override def partitionBuckets: Map[Long, Int] = {
        base.partitionBuckets
      }

      override def length: Int = {
        base.totalRowsCollected
      }

      override def getTotalDataCollected: Long = {
        totalCompressedBytesCollected
      }

      override def toArray: Array[T] = {
        // Reads the builder's current buffers each call, so it reflects whatever batches they hold
        // at that time.
        base.batches.flatten
      }

      override def iterator: java.util.Iterator[T] = {
        toArray.iterator.asJava
      }

      override def close(): Unit = {}
    }
  }

  override def getTotalDataCollected: Long = totalBytesCollected

  override def getTotalRowsCollected: Int = totalRowsCollected

  /**
   * Drops the reference to every collected batch buffer.
   */
  override def discard(): Unit = {
    batches = null
  }
}
