package com.nortevik.sql.execution.arrowcollect

import java.time.Instant
import java.{util => ju}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.cloudfetch.CloudPresignedUrlHandler

/**
 * SparkResult for large arrow batches via cloud store on driver, exposed as a Java Iterable
 * interface.
 */
abstract class CloudStoreSparkResult extends SparkResultExtended[CloudFile] {

  /** Get total Number of Batches written to cloud store */
  def totalFilesCollected: Int

  /**
   * Get total number of attempts to write batches to cloud store. The total number of attempts will
   * be greater than or equal to the number of batches collected
   */
  def totalUploadAttempts: Int

}


/**
 * SparkResults for large arrow batches held in memory on driver, exposed as a Java Iterable
 * interface.
 */
class InMemoryCloudStoreSparkResult[T <: InlinedBatch](
    val resultFormat: ResultFormatOptions,
    hybridResultCollector: HybridResultCollector[T],
    numPartitions: Int,
    limit: Int) extends CloudStoreSparkResult with HybridSparkResultBuilder[CloudFile,
    CloudStoreSparkResult] {

  private val content: Array[ArrayBuffer[CloudFile]] =
    Array.fill(numPartitions)(new ArrayBuffer[CloudFile])
  private var closed = false

  // Populated with info on every file written to Cloud Store
  var totalUncompressedBytesCollected: Long = 0
  var totalCompressedBytesCollected: Long = 0
  var totalFilesCollected: Int = 0
  var totalUploadAttempts: Int = 0
  var totalRowsCollected: Int = 0

  /**
   * Update total attempts, uncompressed and compressed bytes and rows, and total files collected
   * from cloudFile
   * @param cloudFile CloudFile to retrieve values from
   */
  private def updateTotals(cloudFile : CloudFile) : Unit = {
    totalUncompressedBytesCollected += cloudFile.uncompressedBytes
    totalCompressedBytesCollected += cloudFile.compressedBytes
    totalFilesCollected += 1
    totalUploadAttempts += cloudFile.uploadCount
    totalRowsCollected += cloudFile.rowCount
  }

  /**
   * partitionId must lie in [0, numPartitions). Files keep arrival order within a partition, and
   * iteration follows partition order.
   */
  override def addResult(partitionId: Int)(taskResult: CloudFile): Unit =
    taskResult match {
      case CloudFile(totalRows, totalBytes, totalCompressedBytes, _, uploadCount) =>
        content(partitionId) += taskResult
        updateTotals(taskResult)
    }

  /**
   * The range is inclusive. It is false when p1 > p2.
   */
  def partitionExists(p1: Int, p2: Int): Boolean = (p1 to p2).exists(content(_).length > 0)

  /**
   * @return Number of elements in this SparkResult. Take caution of overflows.
   */
  override def length: Int = {
    // Number of rows collected
    if (limit >= 0 && totalRowsCollected > limit) {
      // The row count is capped at limit when limit is non-negative.
      limit
    } else {
      totalRowsCollected
    }
  }

  /**
   * @return Number of 'rows' collected from Result
   */
  override def getTotalRowsCollected: Int = totalRowsCollected

  /**
   * @return Size of data collected from Result (In Bytes)
   */
  override def getTotalDataCollected: Long = totalUncompressedBytesCollected

  /**
   * This goes through scalaIterator, so it applies the limit and the closed check.
   */
  override def toArray: Array[CloudFile] = scalaIterator.toArray

  def scalaIterator: Iterator[CloudFile] = {
    // Only new iterators are refused after close. An iterator made earlier still works, because
    // close leaves content untouched.
    require(!closed, "Cannot call toIterator on a closed SparkResult")
    // Only -1 means no limit here, while length treats any negative limit as no limit.
    if (limit == -1) {
      // No limit, return all batches
      content.flatten.iterator
    } else {
      val iter = content.flatten.iterator
      // We have a limit.
      // The limit may stop in the middle of a file, so we may need to adjust the number of rows
      // to fetch in the last file
      new Iterator[CloudFile] {
        private var totalRows: Int = 0

        override def hasNext: Boolean = {
          // A limit of 0 yields an empty iterator.
          iter.hasNext && totalRows < limit
        }

        override def next(): CloudFile = {
          if (!hasNext) {
            throw new NoSuchElementException
          }

          val CloudFile(rows, bytes, compressedBytes, secretFilePath, uploadCount) = iter.next()
          totalRows += rows

          // With limit 100 and files of 60 and 60 rows, the second file gives totalRows 120 and
          // rowsOverLimit 20, so it is returned with 40 rows. The byte counts and path still
          // describe the whole file; only the row count is cut.
          if (totalRows >= limit) {
            // Need to adjust file rows if there are too many rows
            val rowsOverLimit = totalRows - limit
            CloudFile(
              rows - rowsOverLimit,
              bytes,
              compressedBytes,
              secretFilePath,
              uploadCount
            )
          } else {
            // Return entire file
            CloudFile(rows, bytes, compressedBytes, secretFilePath, uploadCount)
          }
        }
      }
    }
  }

  override def iterator: ju.Iterator[CloudFile] = {
    scalaIterator.asJava
  }

  override def close(): Unit = {
    closed = true
  }

  /**
   * Trim the current cloudFiles saved to have maximum `limit` number of rows
   * If limit is -1, all of the data is returned.
   * Update statistics to reflect any changes in total data written
   * Remove any files that are no longer necessary after trimming
   */
  def trimToLimit(
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      useCompression: Boolean,
      resultExpiry: Option[Instant]
  ): Unit = {
    if (limit == -1) {
      // Collected all values, don't need to trim anything
      return
    }

    // Reset totals and (re)calculate
    totalUncompressedBytesCollected = 0
    totalCompressedBytesCollected = 0
    totalFilesCollected = 0
    totalUploadAttempts = 0
    totalRowsCollected = 0

    for (partitionId <- 0 until numPartitions) {
      content(partitionId).zipWithIndex.foreach {
        case(cloudFile, i) =>
          // The previous file ended exactly on the limit. zipWithIndex iterates a copy, so
          // removing from the live buffer does not disturb this loop, and the return ends it at
          // once.
          if (totalRowsCollected == limit) {

            // We have already reached the limit
            // Remove all remaining files in current result buffer
            content(partitionId).remove(i, content(partitionId).size - i)

            // Remove all result buffers for future partitions
            content.zipWithIndex.dropWhile(_._2 <= partitionId).foreach(_._1.clear)

            // We are done trimming
            return
          }

          // With limit 100, 90 rows kept and a 30-row file, remainingCapacity is 10 and the
          // collector rewrites the file to hold 10 rows.
          if (totalRowsCollected + cloudFile.rowCount > limit) {
            // The current file is over the limit, need to trim it then delete other files

            // Capacity remaining in rows
            val remainingCapacity = limit - totalRowsCollected

            // Trim cloudFile
            val newCloudFile = hybridResultCollector.trimCloudFileToRowLimit(
              cloudFile, cloudPresignedUrlHandler, remainingCapacity, useCompression, resultExpiry
            )

            // Update totals
            updateTotals(newCloudFile)

            // Replace current CloudFile with new CloudFile
            content(partitionId)(i) = newCloudFile

            // Delete all other CloudFiles after current
            val lastFileIndex = content(partitionId).size - 1
            if (i != lastFileIndex) {
              // With size 5 and i = 1, this removes 3 files at indexes 2 to 4.
              content(partitionId).remove(i + 1, lastFileIndex - i)
            }

            // Remove all result buffers for future partitions
            content.zipWithIndex.dropWhile(_._2 <= partitionId).foreach(_._1.clear)

            // We are done trimming
            return
          } else {
            // Current file fits within the limit
            // Update totals and continue
            updateTotals(cloudFile)
          }
      }
    }
  }

  override def finalizeResults(): CloudStoreSparkResult = this

  override def discard(): Unit = close()
}
