package com.nortevik.sql.transaction.tahoe.commands.optimize

/**
 * Information recording files whose number of records in the Delta stats does not match
 * the number of records in the Parquet files.
 */
case class ValidateNumberOfRecordsInFilesInfo(
    totalInvalidFiles: Long,
    filePaths: Seq[String],
    numberDeltaRecordsStats: Seq[Long],
    numberParquetRecords: Seq[Long]
)

object ValidateNumberOfRecordsInFilesInfo {
  /**
   * Operation type label used to report a mismatch in record counts.
   */
  val opType = "delta.optimize.validateNumberOfRecordsInFiles.numRecordsMismatch"
}
