package com.nortevik.sql.transaction.tahoe.commands.optimize

import scala.collection.mutable.ListBuffer

import com.nortevik.sql.transaction.tahoe.actions.{AddFile}

/**
 * Util methods for bin-packing
 */
class OptimizeFileBinBuilder(
    maxFileBinSizeInBytes: Long,
    maxEligibleFileSizeInBytes: Long,
    maxDeletedRowsRatio: Double,
    maxFileBinRecords: Option[Long],
    reCompactionEligibilityFraction: Option[Double],
    val keepInsertionOrder: Boolean,
    val skipPreviouslyCompactedFiles: Boolean,
    val purgeOnly: Boolean = false) {

  /**
   * Replaced, not reset, by clear and materialize, so a buffer handed out by materialize is never
   * touched by later appends.
   */
  private[tahoe] var internalBinBuilder = new InternalFileBinBuilder
  import OptimizeRunner.AddFileWithNumRecords

  /**
   * Whether the file is larger than the maximum eligible size, or was already optimized and is
   * large enough.
   */
  def fileExceedsThreshold(fileWithNumRecords: AddFileWithNumRecords): Boolean = {
    // Uses the estimated logical size, the same measure that bin sizes are summed in.
    val logicalFileSize = fileWithNumRecords.estLogicalFileSize
    logicalFileSize > maxEligibleFileSizeInBytes ||
      fileOptimizedAndLargeEnough(fileWithNumRecords.addFile, logicalFileSize)
  }

  /**
   * Whether the file has been optimized in the past and is large enough that we do not want to
   * compact it again when we re-compact.
   */
  private def fileOptimizedAndLargeEnough(file: AddFile, logicalFileSize: Long): Boolean = {
    (file.tag(AddFile.Tags.OPTIMIZE_TARGET_SIZE), reCompactionEligibilityFraction) match {
      case (Some(targetSize), Some(compactionFraction)) =>
        // Example: a target tag of 1073741824 with fraction 0.8 treats files of at least
        // 858993459.2 bytes as already done. If either the tag or the fraction is absent, no file
        // is excluded this way.
        logicalFileSize >= (targetSize.toLong * compactionFraction)
      case _ => false
    }
  }

  /**
   * Whether the file can pass the check to work on already compacted file.
   *
   * The check passes if `skipPreviouslyCompactedFiles` is not set or if the file hasn't been
   * through auto-compaction.
   */
  private def passWriteAmplificationCheck(fileWithRecords: AddFileWithNumRecords): Boolean =
      // With the flag unset every file passes. With it set, any file auto-compacted at least once
      // is rejected.
      !skipPreviouslyCompactedFiles || fileWithRecords.addFile.numAutoCompactions == 0

  /**
   * Whether the file is a valid candidate for compaction. Conditions are:
   * - The file passes the write amplification check.
   * - The file is smaller than the maximum threshold for compaction.
   */
  private def isCompactableFile(fileWithRecords: AddFileWithNumRecords): Boolean =
    passWriteAmplificationCheck(fileWithRecords) && !fileExceedsThreshold(fileWithRecords)

  /**
   * Helper function to update partitions followed by testing whether the file can be added to the
   * bin.
   *
   * Conditions to accept the file into the bin:
   * (1) Is a compactable file or allow to accept any file.
   * (2) Can accept file into the bin as defined in [[canAcceptFileToBin()]]
   */
  private def canAcceptFile(fileWithRecords: AddFileWithNumRecords): Boolean = {
      // The partition is recorded before the eligibility check, so even a rejected file from a new
      // partition closes the bin. purgeOnly waives compactability but not the bin limits.
      internalBinBuilder.updateVisitedPartition(fileWithRecords.addFile)
      (isCompactableFile(fileWithRecords) || purgeOnly) &&
        internalBinBuilder.canAcceptFileToBin(fileWithRecords)
  }

  /**
   * Whether the builder is in pristine state, i.e. has not accepted any file yet.
   */
  def isPristine: Boolean = internalBinBuilder.isPristine

  /** Get the current number of files in the bin */
  def numFiles: Long = internalBinBuilder.numFiles

  /** Whether the current file bin is empty */
  def isEmpty: Boolean = internalBinBuilder.isEmpty

  /** Clear the current file bin */
  def clear(): Unit = { internalBinBuilder = new InternalFileBinBuilder }

  /**
   * Get the current number of files which have already been compacted in the current bin.
   */
  def numPreviouslyAutoCompactedFiles: Int = internalBinBuilder.numPreviouslyAutoCompactedFiles

  def fileBinSizeInBytes: Long = internalBinBuilder.fileBinSizeInBytes
  def fileBin: Seq[AddFileWithNumRecords] = internalBinBuilder.fileBin

  def materialize(): Seq[AddFileWithNumRecords] = {
    val ret = internalBinBuilder.fileBin
    // A fresh builder also resets partition tracking and the skip flag for the next bin.
    internalBinBuilder = new InternalFileBinBuilder
    ret
  }

  /**
   * Whether we should stop adding more files to the bin. This is when the current file bin is
   * already full or the builder has encountered state that prevents it from accepting more files.
   */
  def shouldFinishBin: Boolean = internalBinBuilder.shouldFinishBin

  /**
   * Tries adding a file into the current bin represented by [[fileBin]].
   *
   * @returns true if we should add the file to the current bin, false otherwise (the visited
   *          partition is updated in either case).
   */
  def packFileIfPossible(fileWithRecords: AddFileWithNumRecords): Boolean = {
    val canPackFile = canAcceptFile(fileWithRecords)
    if (canPackFile) {
      internalBinBuilder.appendFile(fileWithRecords)
    } else {
      // A rejection only marks a skip when the bin already has files; with keepInsertionOrder that
      // finishes the bin.
      internalBinBuilder.skipFile()
    }
    canPackFile
  }

  class InternalFileBinBuilder {
    val fileBin = ListBuffer.empty[AddFileWithNumRecords]
    var fileBinSizeInBytes = 0L
    var fileBinNumRecords = 0L

    var skippedIneligibleFile: Boolean = false

    // mutable states used for tracking which partition we are processing
    // Option[Map] -> whether it has processed some files
    // NOTE: (Some(Map.empty) -> the table is un-partitioned || root directory is being processed.
    var lastPartitionKey: Option[Map[String, String]] = Some(Map.empty)
    /**
     * Once set it stays true until the builder is replaced.
     */
    var visitedNewPartition: Boolean = false
    var numPreviouslyAutoCompactedFiles: Int = 0

    /**
     * Whether the builder is in pristine state, i.e. has not accepted any file yet.
     */
    def isPristine: Boolean = {
      fileBin.isEmpty &&
        fileBinSizeInBytes == 0 &&
        fileBinNumRecords == 0 &&
        !skippedIneligibleFile &&
        lastPartitionKey == Some(Map.empty) &&
        !visitedNewPartition &&
        numPreviouslyAutoCompactedFiles == 0
    }

    /**
     * Append a file into the current bin.
     */
    def appendFile(fileWithRecords: AddFileWithNumRecords): Unit = {
      val addFile = fileWithRecords.addFile
      val numLogicalRecords = fileWithRecords.numLogicalRecords
      // Both hold because packFileIfPossible appends only after updateVisitedPartition stored this
      // file's partition and canAcceptFileToBin ruled out a new partition.
      assert(!visitedNewPartition)
      assert(addFile.partitionValues == lastPartitionKey.get)

      fileBin.append(fileWithRecords)
      fileBinSizeInBytes += fileWithRecords.estLogicalFileSize
      fileBinNumRecords += numLogicalRecords
      // Counts files, not compactions: a file compacted three times adds one.
      numPreviouslyAutoCompactedFiles =
        if (addFile.numAutoCompactions > 0) {
          numPreviouslyAutoCompactedFiles + 1
        } else {
          numPreviouslyAutoCompactedFiles
        }
    }

    /**
     * Whether we can accept the provided AddFile into the current bin without violating the
     * constraints of the builder.
     */
    def canAcceptFileToBin(fileWithRecords: AddFileWithNumRecords): Boolean = {
      val numLogicalRecords = fileWithRecords.numLogicalRecords
      val fileWithinMaxSize =
        // Inclusive: a 900 MB bin still accepts a 100 MB file under a 1000 MB limit.
        fileWithRecords.estLogicalFileSize + fileBinSizeInBytes <= maxFileBinSizeInBytes
      val fileWithinMaxRecords =
        // No record limit when unset.
        maxFileBinRecords.map(_ >= numLogicalRecords + fileBinNumRecords).getOrElse(true)

      // A file whose deleted rows ratio is at or above the maximum is accepted regardless of
      // the size and record limits.
      val fileExceedsMaxDeletedRows =
        fileWithRecords.deletedToPhysicalRecordsRatio >= maxDeletedRowsRatio

      (fileExceedsMaxDeletedRows || (fileWithinMaxSize && fileWithinMaxRecords)) &&
          !visitedNewPartition &&
          !violatesInsertionOrderPreservation
    }

    /** Number of files currently in this builder */
    def numFiles: Long = fileBin.size

    /** Whether the builder is empty and does not have any files */
    def isEmpty: Boolean = fileBin.isEmpty

    /**
     * Whether we should stop adding more files into `fileBin`. When one of the constraints this
     * builder enforces has been reached.
     */
    def shouldFinishBin: Boolean = {
      // The limits are inclusive here too, so a bin that lands exactly on the size or record limit
      // is finished.
      fileBinSizeInBytes >= maxFileBinSizeInBytes ||
        maxFileBinRecords.map(fileBinNumRecords >= _).getOrElse(false) ||
        visitedNewPartition ||
        violatesInsertionOrderPreservation
    }

    /**
     * Record whether a new partition has been visited and remember the partition of the file.
     */
    def updateVisitedPartition(addFile: AddFile): Unit = {
      visitedNewPartition |= isNewPartition(addFile)
      // for unpartitioned tables the key is always empty, so no new partition is detected
      lastPartitionKey = Some(addFile.partitionValues)
    }

    /**
     * Insertion order is violated when a file was skipped after the bin already holds files and
     * the builder has to keep insertion order.
     */
    private def violatesInsertionOrderPreservation: Boolean = {
      skippedIneligibleFile && keepInsertionOrder
    }

    /**
     * Marks that the builder has skipped a file. This only counts once files have been added to
     * the current bin.
     */
    def skipFile(): Unit = {
      // Plain assignment is enough because fileBin never empties within one builder, so once true
      // it stays true. Skips before the first append leave it false, so leading ineligible files
      // split nothing.
      skippedIneligibleFile = fileBin.nonEmpty
    }

    // ----- helper methods ------
    private def isNewPartition(addFile: AddFile): Boolean = {
      // The initial Some(Map.empty) means the first file never counts as a new partition. A move
      // away from an empty key is never detected either.
      lastPartitionKey.map { lastKey =>
        lastKey != Map.empty && // We have visited some file before, and...
          lastKey != addFile.partitionValues // we are now visiting a new partition
      }.getOrElse(false)
    }
  }
}
