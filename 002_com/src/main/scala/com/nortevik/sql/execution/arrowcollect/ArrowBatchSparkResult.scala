package com.nortevik.sql.execution.arrowcollect

import java.io.File
import java.nio.file.{Files, StandardOpenOption}
import java.util.{Iterator => JIterator}
import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.spark.SparkConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * ArrowBatchSparkResult is a SparkResultExtended whose elements are ArrowBatches.
 */
abstract class ArrowBatchSparkResult extends SparkResultExtended[ArrowBatch]

/**
 * SpillableArrowBatchSparkResult implements the Spillable collection of data.  A configurable
 * threshold dictates the threshold for spilling.  After the spill, all future writes go directly
 * to disk file.
 *
 * InlinedSparkResultBuilder provides the implementation for adding data.
 *
 * @param conf - SparkConf.  Used to get the local dir from Spark.  Implementation detail
 * @param numPartitions - number of partitions.  This corresponds to the number of partitions
 *                      of the upstream RDD whose data we are collecting
 * @param spillThresholdBytes - Threshold to spill records to disk
 * @param decompressBatches - Whether or not to decompress batches before returning them.
 * @param limit - The rows of each returned bach is limited to for up to given limit number of
 *              rows. If the value is -1, then all avaiable rows are returned.
 */
class SpillableArrowBatchSparkResult(
    conf: SparkConf,
    numPartitions: Int,
    spillThresholdBytes: Long,
    decompressBatches: Boolean,
    limit: Int)
  extends ArrowBatchSparkResult with InlinedSparkResultBuilder[ArrowBatch, ArrowBatchSparkResult] {

  /**
   * Stored data is indexed by partition number.  This ArrayBuffer is of size numPartitions.
   * Partitions should be added using the addResult method.
   */
  private var batches = Array.fill(numPartitions) {
    new mutable.ArrayBuffer[SpillableArrowBatch]
  }

  private var totalRowsCollected: Int = 0
  var totalUncompressedBytesCollected = 0L
  private var _totalCompressedBytesCollected = 0L

  override def totalCompressedBytesCollected: Long = {
    // Batches are returned decompressed in this case, so the uncompressed size is what callers
    // receive.
    if (decompressBatches) totalUncompressedBytesCollected
    else _totalCompressedBytesCollected
  }

  /**
   * Returns true if the collection has been spilled to disk
   */
  def hasSpilled: Boolean = spilled

  /**
   * Get the number of rows collected
   */
  override def getTotalRowsCollected: Int = totalRowsCollected

  override def getTotalDataCollected: Long = totalUncompressedBytesCollected

  // Indicate whether we have spilled to disk or not
  private var spilled = false

  // Indicate whether the [[SparkResultExtended]] has been closed
  private var closed = false

  // Tracking the next byte to write
  private var bytesWritten = 0L

  /**
   * This is where files are written when the internal list spills
   */
  val file = Files.createTempFile(new File(Utils.getLocalDir(conf)).toPath, "arrowCollect", "")
  /**
   * The temp file and stream exist from construction, even if spilling never happens; close
   * deletes the file.
   */
  private val outputStream = Files.newOutputStream(file, StandardOpenOption.APPEND)

  /**
   * Spill the internal collection to disk.  After this operation, everything is written
   * to disk using a Spillable wrapper.
   */
  def spill(): Unit = {
    // Reached only once; after this, every addResult takes the spilled branch.
    if (!spilled) {
      // Reset the counters
      totalRowsCollected = 0
      // The counters are zeroed because replaying the in-memory batches through addResult counts
      // each of them again in updateTotals.
      totalUncompressedBytesCollected = 0L
      _totalCompressedBytesCollected = 0L

      // Set before re-adding the held batches, so that addResult appends each one to the file and
      // cannot call spill again while it is running.
      spilled = true

      // We are going to store the current batches in this variable and we will read them
      // back in spilled mode
      val inMemoryBatches = batches

      // After this line, we are in spilled mode
      batches = Array.fill(numPartitions) {
        new mutable.ArrayBuffer[SpillableArrowBatch]
      }

      // Reprocess the recorded batches
      inMemoryBatches.zipWithIndex.foreach { case (partition, partitionId) =>
        partition.foreach { spillableArrowBatch =>
          // Each replayed batch is written to the file and gets a file offset, so nothing stays
          // held in memory.
          addResult(partitionId)(spillableArrowBatch.loadFromMemory)
        }
      }
    }
  }

  def scalaIterator: Iterator[ArrowBatch] = {
    scalaIteratorWithPartitionIndex(overrideRowCountToLimit = true).map(_._2)
  }

  def scalaIteratorWithPartitionIndex(overrideRowCountToLimit: Boolean)
    : Iterator[(Int, ArrowBatch)] =
    if (limit == -1) {
      batchIteratorWithPartitionIndex
    } else {
      val iter = batchIteratorWithPartitionIndex
      new Iterator[(Int, ArrowBatch)] {
        private var totalRows = 0

        // Iteration stops as soon as the running row count reaches the limit, even if more batches
        // remain.
        override def hasNext: Boolean = iter.hasNext && totalRows < limit

        override def next(): (Int, ArrowBatch) =
          if (!hasNext) {
            throw new NoSuchElementException
          } else {
            val (p, arrowBatch) = iter.next()
            totalRows += arrowBatch.rowCount
            // Only the reported row count is cut; the bytes and payload stay whole. For example,
            // with a limit of 10 and batches of 6 and 7 rows, the second batch is reported as
            // having 4 rows.
            if (totalRows >= limit && overrideRowCountToLimit) {
              val rowsOverLimit = totalRows - limit
              (p,
               ArrowBatch(
                 arrowBatch.rowCount - rowsOverLimit,
                 arrowBatch.uncompressedBytes,
                 arrowBatch.compressedBytes,
                 arrowBatch.batch))
            } else {
              (p, arrowBatch)
            }
          }
      }
    }

  private def batchIteratorWithPartitionIndex: Iterator[(Int, ArrowBatch)] = {
    // Closing deletes the spill file, so spilled batches can no longer be read after that.
    require(!closed, "Cannot call toIterator on a closed SparkResult")

    batches.zipWithIndex
      .flatMap { case (partition, partitionId) =>
        partition.map((partitionId, _))
      }
      .iterator
      .map { case (partitionId, spillableArrowBatch) =>
        // When we want to read the underlying ArrowBatch, we provide a function that will
        // return a ReadableByteChannel.  Depending on if the ArrowBatch has been spilled or
        // not, the ReadableByteChannel will be for the file or in-memory data.
        (partitionId, spillableArrowBatch.load(() => Files.newByteChannel(file)))
      }
      .map { case (partitionId, ab) =>
        if (decompressBatches) (partitionId, ab.toDecompressed) else (partitionId, ab)
      }
  }

  private def updateTotals(spillableArrowBatch: SpillableArrowBatch): Unit = {
    totalRowsCollected += spillableArrowBatch.rowCount
    totalUncompressedBytesCollected += spillableArrowBatch.uncompressedBytes
    _totalCompressedBytesCollected += spillableArrowBatch.compressedBytes
  }

  override def addResult(partition: Int)(taskResult: ArrowBatch): Unit = {
    if (spilled) {
      // The offset is taken before writing. For example, batches of 100 and 40 bytes sit at
      // offsets 0 and 100.
      val spillableArrowBatch = SpillableArrowBatch.asSpilled(taskResult, bytesWritten)
      batches(partition).append(spillableArrowBatch)
      outputStream.write(taskResult.batch)
      bytesWritten += taskResult.batch.length
      updateTotals(spillableArrowBatch)
    } else {
      val spillableArrowBatch = SpillableArrowBatch.asInMemory(taskResult)
      batches(partition).append(spillableArrowBatch)
      updateTotals(spillableArrowBatch)

      // The threshold is compared against compressed bytes. A threshold of -1 turns spilling off.
      if (spillThresholdBytes != -1 &&
          _totalCompressedBytesCollected >= spillThresholdBytes) {
        spill()
      }
    }
  }

  private def cleanup(): Unit = {
    outputStream.close()
    file.toFile.delete()
  }

  override def discard(): Unit = {
    close()
  }

  override def length: Int = {
    // Rows beyond a non-negative limit are still counted on add, so the reported length is capped
    // here.
    if (limit >= 0 && totalRowsCollected > limit) limit else totalRowsCollected
  }

  override def toArray: Array[ArrowBatch] = scalaIterator.toArray

  override def iterator: JIterator[ArrowBatch] = scalaIterator.asJava

  override def close(): Unit = {
    if (!closed) {
      cleanup()
      closed = true
    }
  }

  def trimToLimit(
      schema: StructType, timeZoneId: String, useCompression: Boolean): Unit = {
    if (limit == -1) {
      // in the case that there's no limit, we know we have all the data and don't need to
      // trim anything
      return
    }

    // Totals are rebuilt from only the batches that are kept.
    totalRowsCollected = 0
    totalUncompressedBytesCollected = 0L
    _totalCompressedBytesCollected = 0L

    for (partitionId <- 0 until numPartitions) {
      for ((spillableArrowBatch, batchIndex) <- batches(partitionId).zipWithIndex) {
        // The limit was met exactly by earlier batches, so this batch and everything after it are
        // dropped. With a limit of 0, this drops every batch.
        if (totalRowsCollected == limit) {
          // The limit has been reached, so we remove EVERYTHING after the
          // most-recently processed batch.

          // Remove the batch at the batchIndex and all batches after it within this partition
          batches(partitionId).remove(batchIndex, batches(partitionId).size - batchIndex)

          // Remove all subsequent batches.
          batches.zipWithIndex.dropWhile(_._2 <= partitionId).foreach(_._1.clear())
          return
        }

        if (totalRowsCollected + spillableArrowBatch.rowCount > limit) {
          // With this block, we are going to need this partial batch
          // but not all of it (record count wise)
          val arrowBatch = spillableArrowBatch.load(() => Files.newByteChannel(file))
          // For example, with a limit of 10, 8 rows already kept and a 5-row batch, 2 rows are
          // sliced.
          val remainingCapacity = limit - totalRowsCollected

          val trimmedBatch = ArrowConvertersEdge.sliceRows(
            arrowBatch,
            schema,
            timeZoneId,
            remainingCapacity,
            useCompression)
          // The trimmed batch is kept in memory even in spilled mode; its old bytes stay in the
          // file unused.
          val trimmedSpillableBatch = SpillableArrowBatch.asInMemory(trimmedBatch)
          updateTotals(trimmedSpillableBatch)

          // replace the batch with the trimmed one (record-wise) and delete all
          // subsequent batches and partitions
          batches(partitionId)(batchIndex) = trimmedSpillableBatch

          val lastBatchIndex = batches(partitionId).size - 1
          // The removal count leaves only this batch. For example, with size 5 and batchIndex 1,
          // lastBatchIndex is 4 and three batches are removed starting at index 2.
          if (batchIndex != lastBatchIndex) {
            // We are not already the last batch so remove all batches after this one
            // We are going to keep the batch at the batchIndex (but trimmed), but remove the rest
            batches(partitionId).remove(batchIndex + 1, lastBatchIndex - batchIndex)
          }
          // remove all the batches in the rest
          batches.zipWithIndex.dropWhile(_._2 <= partitionId).foreach(_._1.clear())
          return
        }

        // If we came upon this batch, all of it is included
        updateTotals(spillableArrowBatch)
      }
    }
  }

  override def finalizeResults(): SpillableArrowBatchSparkResult = {
    // close the write when we are finished adding results
    outputStream.close()
    this
  }
}
