/*
 * Singleton ShuffleOrigin value, usable wherever a shuffle exchange records its origin.
 */
package org.apache.spark.sql.execution.exchange

case object EXECUTOR_BROADCAST extends ShuffleOrigin
