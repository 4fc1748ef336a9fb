package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.actions.AddFile

/** The names of the columns that MERGE adds to the rows it joins. */
object MergeIntoCommand {
  /** The column that is true on the rows that come from the source. */
  val SOURCE_ROW_PRESENT_COL = "_source_row_present_"
  /** The column that is true on the rows that come from the target. */
  val TARGET_ROW_PRESENT_COL = "_target_row_present_"
  /** The column that is true on the rows that the merge does not write. */
  val ROW_DROPPED_COL = "_row_dropped_"
  /** The column of the index of the outcome that applies to a row. */
  val ROW_OUTCOME_COL = "_row_outcome_"
  /** The column that is true on the rows, written or change data, that the merge writes. */
  val ROW_KEPT_COL = "_row_kept_"
  /** The column of the file that a target row was read from. */
  val FILE_NAME_COL = "_file_name_"
  /** The column that tells the target rows apart. */
  val ROW_ID_COL = "_row_id_"

  /** The total size of `files` in bytes, and the number of distinct partitions they lie in. */
  def totalBytesAndDistinctPartitionValues(files: Seq[AddFile]): (Long, Int) =
    (files.map(_.size).sum, files.map(_.partitionValues).distinct.size)
}
