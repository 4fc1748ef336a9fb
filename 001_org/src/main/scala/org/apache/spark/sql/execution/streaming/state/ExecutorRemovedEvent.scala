/*
 * Coordinator message that carries only the id string of a removed executor.
 */
package org.apache.spark.sql.execution.streaming.state

private case class ExecutorRemovedEvent(
    executorId: String) extends StateStoreCoordinatorMessage
