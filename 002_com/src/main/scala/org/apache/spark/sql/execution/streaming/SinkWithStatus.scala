package org.apache.spark.sql.execution.streaming

import org.apache.spark.sql.DataFrame

/**
 * An interface for systems that can collect the final status of a batch write to the
 * given Sink.
 */
trait SinkWithStatus {

  /**
   * Writes the given batch and reports its status as a Boolean.
   */
  def addBatchWithStatus(batchId: Long, data: DataFrame): Boolean
}
