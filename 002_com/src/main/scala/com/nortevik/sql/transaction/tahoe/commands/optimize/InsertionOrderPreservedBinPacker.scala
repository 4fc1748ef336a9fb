package com.nortevik.sql.transaction.tahoe.commands.optimize

import scala.collection.mutable

import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.{FileMetadataMaterializationTracker}

/**
 * Iterator over the bins produced by optimize's insertion-order-preserving bin-packing.
 */
class InsertionOrderPreservedBinPacker(
   source: java.util.Iterator[OptimizeRunner.AddFileWithNumRecords],
   optimizeSpec: OptimizeSpec,
   val optimizeStats: OptimizeStats,
   tracker: FileMetadataMaterializationTracker) extends Iterator[Seq[AddFile]] {

  /** Empty map used to indicate a bin is unpartitioned or holds the root partition. */
  final private val EMPTY_PARTITION_KEY = Map.empty[String, String]

  /** Buffered files of the current partition from which the bins are produced. */
  private val fileBuffer = mutable.ListBuffer.empty[OptimizeRunner.AddFileWithNumRecords]

  /** Partition key of the last flushed bin, used to count optimized partitions. */
  private var partitionKeyForLastVisitedFile: Map[String, String] = _

  /**
   * With the flag false the write-amplification check passes every file.
   */
  private val binBuilderAllFiles = makeBinBuilder(
    keepInsertionOrder = true,
    skipPreviouslyCompactedFiles = false)

  /**
   * With the flag true this builder rejects any file that was auto-compacted before.
   */
  private val binBuilderUncompactedFilesOnly = makeBinBuilder(
    keepInsertionOrder = true,
    skipPreviouslyCompactedFiles = true)

  /**
   * The internal binBuilders that build the candidate bins.
   *
   * - binBuilderAllFiles is the binBuilder responsible to build a bin with all files in
   *   fileBuffer.
   *
   * - binBuilderUncompactedFilesOnly is a binBuilder that builds a different bin excluding
   *   previously auto-compacted files. [[pickBestFileBin]] chooses between the two candidate bins.
   */
  private val fileBinBuilders: Seq[OptimizeFileBinBuilder] =
    List(binBuilderAllFiles, binBuilderUncompactedFilesOnly)

  /**
   * Holds the bin computed by hasNext until next takes it, so repeated hasNext calls do not
   * consume files.
   */
  private var lastCachedBin: Option[Seq[AddFile]] = None

  /**
   * First file of the following partition, read from source but kept out of fileBuffer until the
   * buffer drains.
   */
  private var peekedUnusedFile: Option[OptimizeRunner.AddFileWithNumRecords] = None

  /**
   * Whether the file should be skipped because
   * (1) it's too large or already optimized and large enough or, (2) it has more records than the
   * per-file limit while its deleted rows ratio is below the maximum.
   */
  private def fileExceedsThreshold(fileWithRecords: OptimizeRunner.AddFileWithNumRecords): Boolean =
  {
    // The threshold depends only on spec values shared by both builders, so asking either one
    // gives the same answer.
    binBuilderAllFiles.fileExceedsThreshold(fileWithRecords) ||
    // Files with a deleted rows ratio at or above the maximum are not skipped for their record
    // count.
    (fileWithRecords.numLogicalRecords > optimizeSpec.maxRecordsPerFile &&
        fileWithRecords.deletedToPhysicalRecordsRatio < optimizeSpec.maxDeletedRowsRatio)
  }

  /** Whether the addFileBuffer and file has the same set of partition keys */
  private def isSamePartition(
      addFileBuffer: mutable.ListBuffer[OptimizeRunner.AddFileWithNumRecords],
      fileWithNumRecords: OptimizeRunner.AddFileWithNumRecords): Boolean = {
    addFileBuffer.isEmpty ||
      addFileBuffer.head.addFile.partitionValues == fileWithNumRecords.addFile.partitionValues
  }

  /**
   * Consume files and populate `fileBuffer` until we have gathered enough files to form a bin for
   * the "next" partition.
   */
  private def repopulateFileBuffer(): Unit = {
    assert(lastCachedBin.isEmpty)
    // 1. `peekedUnusedFile` belonging to a new partition should only trigger repopulating file
    //    buffer when `fileBuffer` is empty.
    if (peekedUnusedFile.nonEmpty && fileBuffer.nonEmpty) {
      // A peeked file waits while the current partition still has buffered files; refilling now
      // would mix partitions in the buffer.
      assert(peekedUnusedFile.get.addFile.partitionValues
        != fileBuffer.head.addFile.partitionValues)
    } else {
      if (peekedUnusedFile.nonEmpty) {
        fileBuffer.append(peekedUnusedFile.get)
        peekedUnusedFile = None
      }
      // 2. Drop leading files of the buffer that exceed the threshold.
      while (fileBuffer.nonEmpty && fileExceedsThreshold(fileBuffer.head)) {
        // If the file exceeds the max selected file size, we skip this file.
        optimizeStats.totalFilesSkipped += 1L // Count this as a skipped file
        fileBuffer.remove(0)
      }
      // 3. Read files of the current partition until the buffer reaches the configured size or a
      //    new partition is entered.
      var enteredNewPartition = false
      // The buffer size caps how many files are held at once; optimizeFileBinBufferSize must be
      // set.
      while (
        source.hasNext && !enteredNewPartition &&
          fileBuffer.size < optimizeSpec.optimizeFileBinBufferSize.get) {
        val fileWithNumRecords = source.next()
        // Counted for every file pulled from source, including skipped and peeked ones.
        tracker.materializeOneFile()
        // If the file meets any of the reasons for why we should skip a file, skip it.
        if (fileBuffer.isEmpty && fileExceedsThreshold(fileWithNumRecords)) {
          optimizeStats.totalFilesSkipped += 1L // Count this as a skipped file
        } else {
          if (isSamePartition(fileBuffer, fileWithNumRecords)) {
            fileBuffer.append(fileWithNumRecords)
          } else {
            // At most one file is peeked; the loop stops right after.
            assert(peekedUnusedFile.isEmpty)
            peekedUnusedFile = Some(fileWithNumRecords)
            enteredNewPartition = true
          }
        }
      }
    }
  }

  /**
   * Creates a bin builder using the limits of the optimize spec.
   */
  private def makeBinBuilder(
      keepInsertionOrder: Boolean,
      skipPreviouslyCompactedFiles: Boolean): OptimizeFileBinBuilder = {
    // minFileSize is the eligibility cap, so larger files are never packed. The record limit is
    // always set.
    new OptimizeFileBinBuilder(
      maxFileBinSizeInBytes = optimizeSpec.maxFileSize,
      maxEligibleFileSizeInBytes = optimizeSpec.minFileSize,
      maxDeletedRowsRatio = optimizeSpec.maxDeletedRowsRatio,
      maxFileBinRecords = Some(optimizeSpec.maxRecordsPerFile),
      reCompactionEligibilityFraction = optimizeSpec.recompactionEligibilityFraction,
      keepInsertionOrder = keepInsertionOrder,
      skipPreviouslyCompactedFiles = skipPreviouslyCompactedFiles)
  }

  /**
   * Whether the bin has enough number of previously compacted (auto-compacted) files as determined
   * by [[OptimizeSpec.optimizeCompactedFileThreshold]].
   */
  def hasSufficientAutoCompactedFiles(fileBinBuilder: OptimizeFileBinBuilder): Boolean = {
    // optimizeCompactedFileThreshold must be set.
    fileBinBuilder.numPreviouslyAutoCompactedFiles >= optimizeSpec.optimizeCompactedFileThreshold
      .get
  }

  /**
   * Whether the bin is estimated to reach the minimum target file size, accounting for the
   * maximum compression factor gain.
   */
  def estimatedToExceedMinimumTargetSize(fileBinBuilder: OptimizeFileBinBuilder): Boolean =
    // Example: a minFileSize of 128 MB with a gain of 2.0 requires at least 256 MB of estimated
    // logical size.
    fileBinBuilder.fileBinSizeInBytes >=
      (optimizeSpec.minFileSize * optimizeSpec.estMaxCompressionFactorGain.get)

  /**
   * Picks the bin to output from the two candidate bins.
   */
  private def pickBestFileBin(): Seq[OptimizeRunner.AddFileWithNumRecords] = {
    // Case 1: `binBuilderAllFiles` has at least 2 files and its last file is either the last
    // buffered file or is followed by a file that exceeds the threshold.
    if (binBuilderAllFiles.numFiles > 1 && {
      val filesBin = binBuilderAllFiles.fileBin
      // The bin cannot grow further: it ends at the buffer's end or right before a file that is
      // skipped anyway. A single-file bin never takes this case.
      val lastIndex = fileBuffer.indexOf(filesBin.last)
      lastIndex == fileBuffer.size - 1 ||
        fileExceedsThreshold(fileBuffer(lastIndex + 1))
    }) {
      binBuilderAllFiles.materialize()
    } else if (estimatedToExceedMinimumTargetSize(binBuilderAllFiles)) {
      // The bin with all files is expected to reach the minimum target size.
      binBuilderAllFiles.materialize()
    } else if (
      hasSufficientAutoCompactedFiles(binBuilderAllFiles) &&
        binBuilderAllFiles.numFiles > binBuilderUncompactedFilesOnly.numFiles) {
      // Case 2: enough previously compacted files are intermixed with small files to justify
      // compacting them.
      binBuilderAllFiles.materialize()
    } else {
      // Case 3: pick the most conservative option that avoids optimizing
      // previously compacted files.
      binBuilderUncompactedFilesOnly.materialize()
    }
  }

  /**
   * Updates [[optimizeStats]] with information about the bin to output.
   * It also removes all files in the bin from [[fileBuffer]].
   */
  private def updateStatsAndFlushBuffer(evictedFiles: List[OptimizeRunner.AddFileWithNumRecords]
    ): Unit = {
    if (fileBuffer.nonEmpty) {
      val currPartition = fileBuffer.head.addFile.partitionValues
      var stopDroppingFiles = false
      var removedFiles = 0
      var totalAutoCompactedFiles = 0L
      var totalAutoCompactedBytes = 0L

      // With an empty bin the loop never stops early, so the whole buffer is dropped and counted
      // as skipped; produceNextNonemptyBin relies on this to make progress.
      while (fileBuffer.nonEmpty && !stopDroppingFiles) {
        val headFile = fileBuffer.head
        assert(headFile.addFile.partitionValues == currPartition)
        // check whether the `headFile` is the `lastFileInBin`.
        stopDroppingFiles = evictedFiles.nonEmpty && headFile == evictedFiles.last
        fileBuffer.remove(0)
        removedFiles += 1
        if (headFile.addFile.numAutoCompactions > 0) {
          totalAutoCompactedFiles += 1
          totalAutoCompactedBytes += headFile.addFile.size
        }
      }
      // Previously auto-compacted files that were dropped but not used in the bin count toward
      // write-amplification savings.
      val (usedAutoCompactedFiles, usedAutoCompactedBytes) = evictedFiles.filter(
        _.addFile.numAutoCompactions > 0).foldLeft(0, 0L) { case ((fileCount, sizeCount), file) =>
        (fileCount + 1, sizeCount + file.addFile.size)
      }
      optimizeStats.numFilesSkippedToReduceWriteAmplification +=
        totalAutoCompactedFiles - usedAutoCompactedFiles
      optimizeStats.numBytesSkippedToReduceWriteAmplification +=
        totalAutoCompactedBytes - usedAutoCompactedBytes
      // Update the partition offset and optimizeStats
      if (partitionKeyForLastVisitedFile != currPartition) {
        // Counted once per change of partition between consecutive flushes. Since the key starts
        // null, the first non-empty partition always counts, and the empty key never does.
        if (currPartition != EMPTY_PARTITION_KEY) { // Ignore unpartitioned table
          optimizeStats.numPartitionsOptimized += 1
        }
      }
      partitionKeyForLastVisitedFile = currPartition
      // Files dropped from the buffer that are not in the bin.
      optimizeStats.totalFilesSkipped += (removedFiles - evictedFiles.size)
    }
  }

  /**
   * Uses the [[OptimizeFileBinBuilder]]s to make a greedy bin-packing decision over `fileBuffer`.
   * It returns an empty list when no bin can be produced. It delegates to
   * [[updateStatsAndFlushBuffer]] to update metric and flush file buffer.
   *
   * @return a list of files to be compacted together.
   */
  private def tryProduceBinFromFileBuffer(): Seq[AddFile] = {
    if (fileBuffer.isEmpty) {
      Nil
    } else {
      // Reset internal FileBinBuilders
      fileBinBuilders.foreach(_.clear())

      // 1. Loop over all files in `fileBuffer` to find the bestFileBin.
      val fileItr = fileBuffer.toIterator
      // Feed each file to the builders until none of them can take more files
      while (fileItr.hasNext && fileBinBuilders.exists(!_.shouldFinishBin)) {
        val fileWithRecords = fileItr.next()
        assert(fileBuffer.head.addFile.partitionValues == fileWithRecords.addFile.partitionValues)

        // Include the file into as many bins as possible and let each bin determine
        // whether accepting this file is viable or not.
        fileBinBuilders.foreach(_.packFileIfPossible(fileWithRecords))
      }

      // 2. Output the target bin.
      val finalBin = pickBestFileBin()

      // 3. Conclude this run.
      assert(finalBin.isEmpty || // This means that the builders were not ready to create any bin.
        finalBin.head.addFile.partitionValues == finalBin.last.addFile.partitionValues)

      // The flush must follow pickBestFileBin, which looks up bin files by index in fileBuffer.
      updateStatsAndFlushBuffer(finalBin.toList)
      finalBin.map(_.addFile)
    }
  }

  private def hasMoreBinPackingFiles: Boolean = {
    source.hasNext || fileBuffer.nonEmpty || peekedUnusedFile.nonEmpty
  }

  /**
   * The main method to generate the next bin to be optimized. Returns None once all files are
   * exhausted.
   */
  private def produceNextNonemptyBin(): Option[Seq[AddFile]] = {
    // An empty pass still drains fileBuffer, so repeating it always advances through the source.
    var nextBin: Seq[AddFile] = Nil
    do {
      repopulateFileBuffer()
      nextBin = tryProduceBinFromFileBuffer()
    } while (nextBin.isEmpty && hasMoreBinPackingFiles) // We keep going until we have something to
                                                        // return or we have exhausted all options.
    if (nextBin.isEmpty) None else Some(nextBin)
  }

  override def hasNext: Boolean = {
    if (lastCachedBin.isEmpty) {
      lastCachedBin = produceNextNonemptyBin()
    }
    lastCachedBin.nonEmpty
  }

  override def next(): Seq[AddFile] = {
    if (lastCachedBin.isEmpty) {
      // next without hasNext fills the cache itself; once files are exhausted the assert fails.
      assert(hasNext, "Fetching next Seq[AddFile] when iterator is empty")
    }
    val returnFileBin = lastCachedBin
    lastCachedBin = None
    returnFileBin.get
  }
}
