// Stand-in for the private Spark fork's SQL usage-logging listener events. The fork's SQL execution
// posts SparkListenerSQLUsageLogging once a top-level execution ends, with what usage logging and
// query profiles need, and SparkListenerQueryProfileParamsReady once what its query profile is
// built from is gathered; query profile logging posts SparkListenerQueryProfileEvent. Stock Spark
// 3.4 has none of them.
package org.apache.spark.sql.execution.ui

import java.util.UUID

import org.apache.spark.scheduler.SparkListenerEvent
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.CallSite

import com.nortevik.spark.util.CommandContext
import com.nortevik.sql.logging.SQLUsageLogging.QueryProfileBuildParams
import com.nortevik.sql.serialization.protobuf

/**
 * A SQL execution ended.
 *
 * @param executionId the id of the execution.
 * @param parentExecutionId the id of the execution that started it, for a nested execution.
 * @param qe the query it ran.
 * @param conf the session's SQL conf when it ran.
 * @param jobGroupId the job group of its jobs.
 * @param qplQueryId the id of its query profile.
 * @param callSite where it was started from.
 * @param timeUnixMs when it ended, in milliseconds since the epoch.
 * @param commandContext the context of the command that ran it.
 * @param executionEnv the name of the environment it ran in (a value of the query profile's
 *                     ExecutionEnv, as THRIFT_SERVER), when known.
 * @param failure what it failed with.
 */
case class SparkListenerSQLUsageLogging(
    executionId: Long,
    parentExecutionId: Option[Long],
    qe: QueryExecution,
    conf: SQLConf,
    jobGroupId: Option[String],
    qplQueryId: UUID,
    callSite: CallSite,
    timeUnixMs: Long,
    commandContext: Option[CommandContext],
    executionEnv: Option[String],
    failure: Option[Throwable]) extends SparkListenerEvent

/** A query profile was logged; it carries the profile with its literals. */
class SparkListenerQueryProfileEvent(val proto: protobuf.QueryProfile) extends SparkListenerEvent

/**
 * What a query profile of an ended SQL execution is built from is ready: the listeners that log
 * query profiles build it from `params`.
 */
case class SparkListenerQueryProfileParamsReady(params: QueryProfileBuildParams)
  extends SparkListenerEvent
