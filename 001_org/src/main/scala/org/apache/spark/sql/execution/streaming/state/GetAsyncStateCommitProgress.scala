/*
 * Coordinator message asking for async state commit progress of one micro-batch, identified by its
 * MicroBatchId.
 */
package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.MicroBatchId

private case class GetAsyncStateCommitProgress(microBatchId: MicroBatchId)
    extends StateStoreCoordinatorMessage
