package com.nortevik.sql.execution.arrowcollect

/**
 * One piece of a collected result that a task sends to the driver: either a batch held inline
 * ([[InlinedBatch]]) or a file uploaded to the cloud store ([[CloudFile]]).
 */
trait BatchedResult extends Serializable {
  /** Number of rows in this piece. */
  def rowCount: Int

  /** Size of the data before compression, in bytes. */
  def uncompressedBytes: Long

  /** Size of the data as it is carried (after compression, if any), in bytes. */
  def compressedBytes: Long
}

/**
 * A [[BatchedResult]] whose data travels inline with the task result.
 */
trait InlinedBatch extends BatchedResult

/**
 * An inlined batch of rows of type `Row`.
 */
trait RowBatch[Row] extends InlinedBatch {
  def batch: Seq[Row]
}

/**
 * A batch of rows whose values are already rendered as strings (CSV and JSON array results).
 */
case class StringValuesRowBatch(
    rowCount: Int,
    uncompressedBytes: Long,
    compressedBytes: Long,
    batch: Seq[StringValuesRow]) extends RowBatch[StringValuesRow]

/**
 * A result file written to the cloud store.
 *
 * @param batch the secret path of the file, as returned by the presigned URL handler
 * @param uploadCount number of upload attempts made for this file
 */
case class CloudFile(
    rowCount: Int,
    uncompressedBytes: Long,
    compressedBytes: Long,
    batch: String,
    uploadCount: Int) extends BatchedResult
