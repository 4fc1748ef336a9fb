package org.apache.spark.sql.execution.streaming.state

import com.nortevik.sql.streaming.state.StateStoreAsyncCommitResult

/** Classes representing messages sent between [[StateStore]]s and the [[StateStoreCoordinator]]. */
private case class ReportAsyncStateStoreCommit(
    stateStoreProviderId: StateStoreProviderId,
    result: StateStoreAsyncCommitResult) extends StateStoreCoordinatorMessage
