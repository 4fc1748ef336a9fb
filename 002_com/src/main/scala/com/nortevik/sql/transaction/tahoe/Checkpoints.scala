package com.nortevik.sql.transaction.tahoe

/**
 * Names of the files that describe a table's checkpoints.
 */
object Checkpoints {

  /** The file under `_delta_log` that points at the latest checkpoint. */
  val LAST_CHECKPOINT_FILE_NAME = "_last_checkpoint"
}
