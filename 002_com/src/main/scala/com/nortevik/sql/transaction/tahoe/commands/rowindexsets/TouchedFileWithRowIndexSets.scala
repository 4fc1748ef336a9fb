package com.nortevik.sql.transaction.tahoe.commands.rowindexsets

import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor}

/**
 * Represents one data file touched by a Delta DML operation, along with any existing
 * Deletion Vector and the new Deletion Vector written by the Delta DML operation reading
 * this file.
 *
 * @param inputFileName               The name of the original file being rewritten by the DML
 *                                    operation.
 * @param fileLogEntry                Existing AddFile entry from the Delta Log.
 * @param primaryRowIndexSet          Matching row ids from the current Delta DML operation, XOR'd
 *                                    with: 1. Existing Deletion Vector for this file. 2. Already
 *                                    deleted rows by matched-delete operations.
 * @param primaryRowIndexCount        Number of indexes in [[primaryRowIndexSet]].
 * @param secondaryRowIndexSet        Optional set of row indexes transferred from a different
 *                                    [[TouchedFileWithRowIndexSets]]. These indexes are included in
 *                                    [[matchedRowIndexSetForWriteModified]].
 * @param tertiaryRowIndexSet         Optional set of unmodified rows to discard when removing DVs
 *                                    due to low deletion ratio; or when choosing to rewrite a file
 *                                    too large for a mixed replacement File.
 *                                    These indexes are included in
 *                                    [[notMatchedBySourceRowIndexSet]].
 * @param isFullReplacementCandidate  Whether the current DML could choose to full replace this
 *                                    file.
 */
final case class TouchedFileWithRowIndexSets(
    inputFileName: String,
    fileLogEntry: AddFile,
    primaryRowIndexSet: DeletionVectorDescriptor,
    primaryRowIndexCount: Long,
    secondaryRowIndexSet: Option[DeletionVectorDescriptor],
    tertiaryRowIndexSet: Option[DeletionVectorDescriptor],
    isFullReplacementCandidate: Boolean) {

  /**
   * Returns the row index set that should be used for computing changes to this file assuming that
   * DV's will not be removed from this file.
   */
  def matchedRowIndexSetForWriteModified: DeletionVectorDescriptor =
    // A secondary set replaces the primary set here rather than being merged with it, so its
    // contents must already cover the primary matches it stands for.
    secondaryRowIndexSet.getOrElse(primaryRowIndexSet)

  /**
   * Returns the row index set that contains the rows from this file that should be kept in the
   * output in case DV's are removed/file is rewritten.
   */
  def notMatchedBySourceRowIndexSet: DeletionVectorDescriptor =
    // A tertiary set likewise replaces the primary set outright when present.
    tertiaryRowIndexSet.getOrElse(primaryRowIndexSet)

  /** Returns all the row index sets that are part of this [[TouchedFileWithRowIndexSets]]. */
  def allRowIndexSets: Seq[DeletionVectorDescriptor] =
    (secondaryRowIndexSet ++ tertiaryRowIndexSet ++ List(primaryRowIndexSet)).toSeq

  /** True if the number of modified rows is equal to the current number of logical records. */
  def isFullyReplaced(): Boolean =
    (isFullReplacementCandidate || fileLogEntry.deletionVector != null) &&
      fileLogEntry.numLogicalRecords.exists(_ == numberOfModifiedRows)

  /** True if this file does not contain any modifications. */
  def isUnchanged: Boolean = numberOfModifiedRows == 0

  /** The estimated number of modified rows, based on [[primaryRowIndexSet]]. */
  def numberOfModifiedRows: Long = primaryRowIndexSet.cardinality - fileLogEntry.numDeletedRecords

  /**
   * Estimated size of the existing file data that is being updated.
   * As an estimation, we assume that there is a linear relation between the number of rows in a
   * file and the size of the file. Thus, if we update X% of rows, file size contribution is X% of
   * total file size. This does not account for compression rate (not all files compress equally).
   */
  lazy val estimateUpdatedTotalBytes: Long = {
    val updateFraction = fileLogEntry.numPhysicalRecords match {
      // For example, 250 modified rows out of 1000 physical rows in a 4,000,000-byte file give
      // 0.25, or 1,000,000 bytes.
      case Some(totalNumRecords) => numberOfModifiedRows.toDouble / totalNumRecords.toDouble
      // Num Records missing. We estimate half the file is being updated.
      case None => 0.5d
    }

    // Rounding up means any nonzero fraction of a nonempty file counts as at least one byte.
    math.ceil(fileLogEntry.size * updateFraction).toLong
  }

  /**
   * Estimated remaining file size after removing this file's DV.
   * Similar assumptions as for [[estimateUpdatedTotalBytes]].
   */
  lazy val estimateTotalBytesRemainingForRewrite: Long = {
    val remainingFraction = fileLogEntry.numLogicalRecords match {
      case Some(logicalRows) =>
        // This assumes the physical count is present whenever the logical count is; otherwise
        // `.get` throws NoSuchElementException.
        val totalNumRecords = fileLogEntry.numPhysicalRecords.get
        // These are the rows that survive the rewrite: logical rows minus modified rows, e.g. 1000
        // - 300 = 700.
        val numUpdatedRows = logicalRows - numberOfModifiedRows
        // Dividing by physical rows, which include already deleted ones, means 700 of 1200
        // physical rows keeps about 58% of the file size.
        numUpdatedRows.toDouble / totalNumRecords.toDouble
      // Num Records missing. We estimate half the file remains.
      case None => 0.5d
    }

    math.ceil(fileLogEntry.size * remainingFraction).toLong
  }

  /** File was previously ZCubed and it can be Z-Ordered again. */
  def isZOrdered: Boolean = fileLogEntry.tag(AddFile.Tags.ZCUBE_ID).isDefined

  /**
   * Prioritizes files within which we want to combine files into a Mixin file.
   * Priority is given on all ZOrdered files, then ordered by insertion timestamp.
   */
  lazy val largeFileMixinPriority: (Byte, Long) = {
    // Z-ordered files get 0 so they sort ahead under ascending tuple ordering; ties then go to the
    // earliest insertion time.
    val isZOrderedPriority: Byte = if (isZOrdered) 0 else 1
    val insertionTimeStamp: Long = fileLogEntry.insertionTime
    // ordering of tuples is lexicographic
    (isZOrderedPriority, insertionTimeStamp)
  }
}
