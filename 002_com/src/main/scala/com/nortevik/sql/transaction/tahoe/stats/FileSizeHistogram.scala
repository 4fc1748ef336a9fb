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

object FileSizeHistogramUtils {

  /** The bins of a table's histogram: from 0, then powers of two from 8 KiB to 256 GiB. */
  val DEFAULT_BIN_BOUNDARIES: IndexedSeq[Long] = 0L +: (13 to 38).map(1L << _)

  /** The histogram of files of the given sizes over [[DEFAULT_BIN_BOUNDARIES]]. */
  def fromFileSizes(fileSizes: Iterable[Long]): FileSizeHistogram = {
    val fileCounts = new Array[Long](DEFAULT_BIN_BOUNDARIES.size)
    val totalBytes = new Array[Long](DEFAULT_BIN_BOUNDARIES.size)
    fileSizes.foreach { size =>
      val index = FileSizeHistogram.getBinIndex(size, DEFAULT_BIN_BOUNDARIES)
      fileCounts(index) += 1
      totalBytes(index) += size
    }
    FileSizeHistogram(DEFAULT_BIN_BOUNDARIES, fileCounts, totalBytes)
  }

  /**
   * The same histogram without its empty bins: each dropped bin's range joins the bin before it,
   * which holds the same files, so counts and sizes stay exact. The first bin always stays.
   */
  def compress(histogram: FileSizeHistogram): FileSizeHistogram = {
    val kept = histogram.sortedBinBoundaries.indices
      .filter(i => i == 0 || histogram.fileCounts(i) != 0)
    FileSizeHistogram(
      kept.map(histogram.sortedBinBoundaries),
      kept.map(histogram.fileCounts).toArray,
      kept.map(histogram.totalBytes).toArray)
  }
}
