package com.nortevik.spark.warmup

/**
 * This is an enumeration class that defines the generic states of a warmup query / operation.
 */
object WarmupState extends Enumeration {
  type WarmupState = Value
  val NOT_STARTED: Value = Value("not_started")
  val IN_PROGRESS: Value = Value("in_progress")
  val FINISHED: Value = Value("finished")

  /**
   * Outcome values share this enumeration with the progress states, so their ids continue after
   * FINISHED.
   */
  val Success: Value = Value("success")
  val Failure: Value = Value("failure")
  val Cancellation: Value = Value("cancellation")
  val Timeout: Value = Value("timeout")
}
