/*
 * A coordinator message that carries an executor's host and executor id as strings.
 */
package org.apache.spark.sql.execution.streaming.state

private case class ExecutorAddedEvent(host: String, executorId: String)
  extends StateStoreCoordinatorMessage
