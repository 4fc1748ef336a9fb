/*
 * Coordinator message that stops async commit tracking for one micro-batch, matched by the same
 * MicroBatchId given to StartAsyncStateCommitTracker.
 */
package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.MicroBatchId

private case class StopAsyncStateCommitTracker(
    microBatchId: MicroBatchId) extends StateStoreCoordinatorMessage
