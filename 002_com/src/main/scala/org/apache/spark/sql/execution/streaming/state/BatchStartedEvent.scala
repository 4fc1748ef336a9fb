/*
 * A coordinator message that pairs a query id with a run id, both UUIDs.
 */
package org.apache.spark.sql.execution.streaming.state

import java.util.UUID

private case class BatchStartedEvent(queryId: UUID, runId: UUID)
  extends StateStoreCoordinatorMessage
