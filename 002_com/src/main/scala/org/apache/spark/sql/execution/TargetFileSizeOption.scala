package org.apache.spark.sql.execution

/**
 * How a write sizes the files it writes out of the rows of the files it rewrites.
 */
sealed trait TargetFileSizeOption

object TargetFileSizeOption {

  /** Each rewritten file is written as a file of its own, not combined with others. */
  case object DoNotCombine extends TargetFileSizeOption

  /** The write sizes its files as it would without the option. */
  case object Ignore extends TargetFileSizeOption

  /**
   * The rows are split into files of about `targetSize` bytes; with `keepSequential`, the rows of
   * a split keep the order they were read in.
   */
  case class SplitTo(targetSize: Long, keepSequential: Boolean) extends TargetFileSizeOption
}
