/*
 * A coordinator message that names a run by UUID and a batch by Long id.
 */
package org.apache.spark.sql.execution.streaming.state

import java.util.UUID

private case class ForceStateStoreCommit(runId: UUID, batchId: Long)
  extends StateStoreCoordinatorMessage
