/*
 * Coordinator message that starts async commit tracking for a micro-batch, supplying metadata for
 * its stateful operators and an AsyncStateCommitListener.
 */
package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.{MicroBatchId, StatefulOperatorMetadata}

private case class StartAsyncStateCommitTracker(
    microBatchId: MicroBatchId,
    statefulOperatorsMetadata: Array[StatefulOperatorMetadata],
    asyncStateCommitListener: AsyncStateCommitListener) extends StateStoreCoordinatorMessage
