package com.nortevik.sql.transaction.tahoe.stats

/**
 * A histogram of a table's data files by size. Bin `i` holds the files whose size is at least
 * `sortedBinBoundaries(i)` and below the next boundary; `fileCounts(i)` and `totalBytes(i)` are
 * the number of those files and the sum of their sizes.
 */
case class FileSizeHistogram(
    sortedBinBoundaries: IndexedSeq[Long],
    fileCounts: Array[Long],
    totalBytes: Array[Long])

object FileSizeHistogram {

  /** The index of the bin that a file of `fileSize` bytes falls in. */
  def getBinIndex(fileSize: Long, sortedBinBoundaries: IndexedSeq[Long]): Int =
    sortedBinBoundaries.lastIndexWhere(_ <= fileSize)
}
