/*
 * Records SQL usage telemetry: a feature-usage record per query (with an optional simple plan),
 * serialized as JSON, and query profiles encoded as base64 protobuf, each followed by a debug
 * record of bytes logged, overhead and any failure. The entry points logUsageWrapper and
 * tryLogQueryProfileWrapper either run the work on the calling thread or, when async logging is
 * enabled, hand it to a lazily created fixed-size daemon pool with a bounded queue. When that
 * queue has no remaining capacity the task is dropped and counted, and the accumulated drops are
 * reported at most once per interval. collectQueryProfiles runs a block while capturing emitted
 * usage records and decodes the profile and debug entries back.
 */
package com.nortevik.sql.logging

import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong

import scala.util.control.NonFatal

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.scala.ScalaObjectMapper

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.ui.{SQLAppStatusStore, SparkListenerQueryProfileEvent, SparkListenerSQLUsageLogging}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.status.api.v1
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils, UtilsEdge => Utils}

import com.nortevik.spark.util.{CommandContext, TagDefinition}
import com.nortevik.spark.util.MetricDefinition
import com.nortevik.spark.util.{TestUsageLogging, UsageLogging}
import com.nortevik.spark.util.MetricDefinitions._
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.DatabricksStaticSQLConf.QUERY_PROFILE_PARAMS_EVENT_ENABLED
import com.nortevik.sql.util.{JsonUtils, QueryTag}

/**
 * SQLUsageLogging contains method to log Databricks SQL related usage logs
 */
object SQLUsageLogging extends UsageLogging with Logging {
  import com.nortevik.spark.util.TagDefinitions._

  /**
   * Shared with JsonUtils; log uses it to turn any blob into the JSON string that is recorded.
   */
  val mapper: ObjectMapper with ScalaObjectMapper = JsonUtils.mapper

  /**
   * Read once, when the object is first initialized, from the SQLConf active on that thread; later
   * changes to the setting are not seen by this object.
   */
  private val asyncEnabled = SQLConf.get.getConf(SQL_USAGE_LOGGING_ASYNC_ENABLED)

  private val numThreads = SQLConf.get.getConf(SQL_USAGE_LOGGING_NUM_THREADS)

  private val queueSize = SQLConf.get.getConf(SQL_USAGE_LOGGING_QUEUE_SIZE)

  private val threadPoolPrefix = "SQL-usage-logging"

  /**
   * Set only after the lazy initializer below finishes, so it can be read to learn whether the
   * pool exists without forcing its creation.
   */
  var threadPoolCreated = false
  /**
   * Built on first access; poolIsFull, the capacity-checked execute and async collectQueryProfiles
   * all force it. If the assert fails, no pool is created and the next access retries the
   * initializer.
   */
  lazy val threadPool: ThreadPoolExecutor = {
    assert(numThreads > 0, "SQL_USAGE_LOGGING_NUM_THREADS must be great than 0")
    val pool = ThreadUtils.newDaemonFixedThreadPoolFixedQueue(
      numThreads, threadPoolPrefix, queueSize)
    threadPoolCreated = true
    pool
  }

/**
 * Whether currently in a SQLUsageLogging thread (whose thread name starts with
 * "SQL-usage-logging").
 */
def isInSQLUsageLoggingThread(): Boolean = {
// A plain name check: any thread whose name starts with the prefix matches.
Thread.currentThread().getName.startsWith(threadPoolPrefix)
}

/**
 * Running total of dropped tasks since startup, never reset; lastDroppedEventsCounter holds the
 * total at the last report, and the difference is what gets reported.
 */
private val droppedEventsCounter = new AtomicLong(0)

@volatile private var lastDroppedEventsCounter: Long = 0

/**
 * Zero means no report yet, so the first drop is reported at once and the warning says "since the
 * application started".
 */
@volatile private var lastReportTimestamp: Long = 0

/**
 * One minute between drop reports.
 */
private val LOGGING_INTERVAL = 60 * 1000 // milliseconds

  def fromJson[T: Manifest](json: String): T = {
    JsonUtils.fromJson[T](json)
  }

  /**
   * Logs a blob serialized as JSON and returns the number of bytes logged.
   */
  def log[T](metric: MetricDefinition, additionalTags: Map[TagDefinition, String],
                       blob: T): Int = {
    // Serializing first means a Jackson failure throws before anything is recorded. The returned
    // size is the string's character count.
    val stringBlob: String = mapper.writeValueAsString(blob)
    // Centralizable metrics are logged as product usage.
    metric match {
      // Metrics of this type go to product usage; every other metric goes to ordinary usage. Both
      // record one event and keep the full blob untrimmed.
      case _: com.nortevik.spark.util.CentralizableMetric =>
        recordProductUsage(
          metric,
          quantity = 1.0,
          additionalTags,
          blob = stringBlob,
          trimBlob = false
        )
      case _ =>
        recordUsage(
          metric,
          quantity = 1.0,
          additionalTags,
          blob = stringBlob,
          trimBlob = false
        )
    }
    stringBlob.length
  }

  /**
   * Logs a blob serialized as JSON and returns the number of bytes logged.
   */
  def log[T](metric: MetricDefinition, blob: T): Int = {
    log(metric, Map.empty[TagDefinition, String], blob)
  }

  private def getMetricValues(
      statusStore: SQLAppStatusStore,
      id: Long) : Map[Long, (String, Seq[Long])] = {
    // Pairs each metric string from the status store with an empty Seq so the map has the shape
    // logUsage takes.
    statusStore.executionMetrics(id).mapValues(v => (v, Seq.empty[Long]))
  }

  /**
   * A debug logging event used to log success / failure of an event.
   */
  case class SQLUsageLoggingDebug(
    @JsonDeserialize(contentAs = classOf[Long])
    id: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    totalBytesLogged: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    loggingOverheadNs: Option[Long],
    failure: Option[String]
  )

  private def logDebugEntry(
      id: Long,
      failure: Option[String],
      totalBytesLogged: Option[Long],
      loggingOverheadNs: Long): Unit = {
    // The id and overhead are always set; bytes and failure depend on whether logging succeeded.
    val entry = SQLUsageLoggingDebug(
      id = Some(id),
      totalBytesLogged = totalBytesLogged,
      loggingOverheadNs = Some(loggingOverheadNs),
      failure = failure
    )
    log(METRIC_SQL_USAGE_LOGGING_DEBUG, entry)
  }

  def logUsage(
      id: Long,
      conf: SQLConf,
      qe: QueryExecution,
      commandContext: Option[CommandContext],
      jobGroupId: Option[String],
      metrics: Map[Long, (String, Seq[Long])]): Unit = {
    val timeStart = System.nanoTime()
    try {
      val planWithMetrics = SparkPlanWithMetrics(qe.executedPlan, metrics)
      // Logs the edge feature usage of the plan and, if enabled, the simple plan with metrics.
      val simplePlanEntry = if (conf.getConf(SQL_USAGE_LOGGING_SIMPLE_PLAN_ENABLED)) {
        // Built eagerly here, so a failure in toSimplePlanWithMetrics reaches the catch before any
        // record is written.
        Seq((
          METRIC_SQL_PLAN_SIMPLE,
          Map.empty[TagDefinition, String],
          SimplePlanUsage(
            id,
            qe,
            planWithMetrics.toSimplePlanWithMetrics())))
      } else {
        Seq.empty
      }
      // With no command context, or a missing key, the attribution tags are null via orNull.
      val attributionContext =
        commandContext.map(_.attributionContext).getOrElse(Map.empty[String, String])
      val entries = Seq(
        (
          METRIC_EDGE_FEATURE_USAGE,
          Map(
            TAG_JOB_ID -> attributionContext.get(TAG_JOB_ID.name).orNull,
            TAG_RUN_ID -> attributionContext.get(TAG_RUN_ID.name).orNull,
            TAG_ID_IN_JOB -> attributionContext.get(TAG_ID_IN_JOB.name).orNull,
            TAG_SPARK_JOB_GROUP_ID -> jobGroupId.orNull
          ),
          EdgeFeatureUsage(id, qe, planWithMetrics)
        )
      ) ++ simplePlanEntry

      var totalBytesLogged = 0L
      // Logged in order: edge feature usage first, then the simple plan. If the second throws, the
      // first is already recorded and the debug entry reports a failure with no byte count.
      entries.foreach { case (metric, tags, entry) =>
        totalBytesLogged += log(metric, tags, entry)
      }
      // Log failed = false after the main logs are logged to make sure the debug event is
      // logged only if the others are logged successfully.
      logDebugEntry(
        id,
        failure = None,
        totalBytesLogged = Some(totalBytesLogged),
        loggingOverheadNs = System.nanoTime() - timeStart)
    } catch {
      case NonFatal(e) =>
        // Logs the stacktrace of the failure.
        logDebugEntry(
          id,
          failure = Some(s"${e.toString}${e.getStackTrace.map(_.toString).mkString("\n")}"),
          totalBytesLogged = None,
          loggingOverheadNs = System.nanoTime() - timeStart)
    }
  }

  /**
   * Parameters to build a task usage sample of a stage.
   *
   * @param bucketSize bucket size to use for sampling
   * @param totalDuration total duration of the sampled tasks
   * @param task task data of the sample
   * @param allTaskMetrics a mapping from the task metric id to its value
   */
  case class TaskSampleBuildParams(
    bucketSize: Int,
    totalDuration: Long,
    task: v1.TaskData,
    allTaskMetrics: Map[Long, Long])

  // Carries everything buildQueryProfile and the debug record need; taskSamples is keyed by a pair
  // of ints.
  class QueryProfileBuildParams(
    val timeSubmittedUnixMs: Long,
    val event: SparkListenerSQLUsageLogging,
    val totalExecutorRunTimeMs: Long,
    val totalExecutorCpuTimeNs: Long,
    val metricValues: Map[Long, (String, Seq[Long])],
    val stageData: Seq[v1.StageData],
    val taskSamples: Map[(Int, Int), Seq[TaskSampleBuildParams]],
    val taskSamplingOverheadNs: Long,
    val queryTags: Seq[QueryTag.QueryTag]
  )

  def buildQueryProfile(params: QueryProfileBuildParams): QueryProfile = {
    import params._
    // May throw before the profile is built; tryLogQueryProfile logs throttling exceptions at
    // debug level and other non-fatal ones as errors.
    QueryProfileThrottling.failIfManyExpressions(event.conf, event.qe.executedPlan)
    QueryProfile.fromLiveExecution(params)
  }

  def logQueryProfile(params: QueryProfileBuildParams): (QueryProfile, String) = {
    val conf = params.event.conf
    val qp = buildQueryProfile(params)
    // Only the base64 string, the second element of the pair, is kept; its length drives the size
    // check and the returned byte count.
    val byteString = QueryProfile.toProtoBase64(qp, conf)._2
    QueryProfileThrottling.failIfBlobTooBig(conf, byteString.length)
    // Quantity is zero, and the profile id tag lets this record be joined with its debug record.
    recordUsage(
      METRIC_QUERY_PROFILE,
      quantity = 0.0,
      Map(TAG_QPL_QUERY_ID -> qp.id.toString),
      blob = byteString,
      trimBlob = false
    )
    // The listener event is posted only when QUERY_PROFILE_PARAMS_EVENT_ENABLED is off.
    if (!conf.getConf(QUERY_PROFILE_PARAMS_EVENT_ENABLED)) {
      val sc = params.event.qe.sparkSession.sparkContext
      val dbEvent = new SparkListenerQueryProfileEvent(QueryProfile.toProtoWithLiterals(qp))
      sc.listenerBus.post(dbEvent)
    }
    (qp, byteString)
  }

  private def tryLogQueryProfileDebug(
      qp: Option[QueryProfile],
      numBytes: Long,
      loggingOverheadNs: Long,
      error: Option[String],
      params: QueryProfileBuildParams): Unit = {
    try {
      // When no profile was built, a random id is used, so the debug record cannot be linked to a
      // profile record.
      val id = qp.map(_.id).getOrElse(UUID.randomUUID())
      val byteString = QueryProfileDebug.toProtoBase64(
        QueryProfileDebug(
          id,
          params.event.qe.sparkSession.sparkContext.applicationId,
          params.event.executionId.toString,
          numBytes,
          loggingOverheadNs,
          error))
      recordUsage(
        METRIC_QUERY_PROFILE_DEBUG,
        quantity = 0.0,
        Map(TAG_QPL_QUERY_ID -> id.toString),
        blob = byteString
      )
    } catch {
      // Failures here are logged and swallowed so they never escape the finally block of
      // tryLogQueryProfile.
      case NonFatal(e) =>
        logError("Exception while logging query profile debug message", e)
    }
  }

  def tryLogQueryProfile(params: QueryProfileBuildParams): Unit = {
    // Partial results live in vars so the finally block reports whatever was set; on an early
    // failure it reports no profile, 0 bytes and 0 ns.
    var qpOpt: Option[QueryProfile] = None
    var numBytes = 0L
    var loggingOverheadNs = 0L
    var error: Option[Throwable] = None
    try {
      val startTime = System.nanoTime()
      val (qp, blob) = logQueryProfile(params)
      qpOpt = Some(qp)
      numBytes = blob.length
      // Adds the earlier task-sampling time: 3 ms here plus 2 ms of sampling gives 5,000,000 ns.
      loggingOverheadNs = System.nanoTime() - startTime + params.taskSamplingOverheadNs
    } catch {
      // Throttling is logged at level debug instead of error.
      case e: QueryProfileThrottling.ThrottledException =>
        // Throttling is expected, so it is logged at debug level but still reported as the debug
        // record's error.
        logDebug("Query profile throttling", e)
        error = Option(e)
      case NonFatal(e) =>
        logError("Exception while logging query profile", e)
        error = Option(e)
    } finally {
      // Also runs for fatal errors, which are not caught; the debug record then carries no error,
      // and the fatal error propagates afterwards.
      val errorString = error.map(e => Utils.exceptionString(e))
      tryLogQueryProfileDebug(qpOpt, numBytes, loggingOverheadNs, errorString, params)
    }
  }

  def collectQueryProfiles(sparkContext: SparkContext)(
      f: => Unit): (Seq[QueryProfile], Seq[QueryProfileDebug]) = {
    // Captures through the pool when async is enabled, so records written by pool threads are also
    // collected.
    val entries = if (!asyncEnabled) {
      TestUsageLogging.captureUsage(sparkContext)(f)
    } else {
      TestUsageLogging.captureUsage(sparkContext, threadPool)(f)
    }
    // Keeps only records of the matching metric name that carry a blob, and decodes each from
    // base64 protobuf.
    val profiles = entries.collect {
      case e if e.metric.name == METRIC_QUERY_PROFILE.name && e.blob.isDefined =>
        QueryProfile.fromProtoBase64(e.blob.get.asInstanceOf[String])
    }
    val debug = entries.collect {
      case e if e.metric.name == METRIC_QUERY_PROFILE_DEBUG.name && e.blob.isDefined =>
        QueryProfileDebug.fromProtoBase64(e.blob.get.asInstanceOf[String])
    }
    (profiles, debug)
  }

  def poolIsFull(): Boolean = {
    // Accessing threadPool creates the pool if it does not yet exist.
    threadPool.getQueue.remainingCapacity() == 0
  }

  def logDroppedSQLUsage(): Unit = {
    // Each call counts one dropped task. Example: total 5, last reported 2, and a minute elapsed
    // gives a report of 3, and 5 becomes the new baseline.
    val droppedEventsCount = droppedEventsCounter.incrementAndGet()
    val droppedCountIncreased = droppedEventsCount - lastDroppedEventsCounter
    val curTime = System.currentTimeMillis()
    // Drops within the interval are only counted; they are reported together by the first drop
    // after the interval passes.
    if (droppedCountIncreased > 0 && curTime - lastReportTimestamp >= LOGGING_INTERVAL) {
      val previousTimestamp = lastReportTimestamp
      lastReportTimestamp = curTime
      val previous = new java.util.Date(previousTimestamp)
      lastDroppedEventsCounter = droppedEventsCount
      recordUsage(
        METRIC_SQL_USAGE_LOGGING_THREAD_POOL_DROP_EVENT,
        quantity = droppedCountIncreased.toDouble,
        silent = true)

      logWarning(s"Dropped $droppedCountIncreased events from $threadPoolPrefix thread pool." +
        " since " + (if (previousTimestamp == 0) s"the application started" else s"$previous") + ".")
    }
  }

  // When the queue is full, the task is dropped rather than blocking the caller.
  def threadPoolExecuteWithCapacityCheck(runnable: Runnable): Unit = {
    if (!poolIsFull()) {
      threadPool.execute(runnable)
    } else {
      logDroppedSQLUsage()
    }
  }

  def tryLogQueryProfileWrapper(params: QueryProfileBuildParams): Unit = {
    // The synchronous path runs on the caller's thread; tryLogQueryProfile handles its own
    // non-fatal errors.
    if (!asyncEnabled) {
      tryLogQueryProfile(params)
    } else {
      threadPoolExecuteWithCapacityCheck(() => tryLogQueryProfile(params))
    }
  }

  def logUsageWrapper(
    id: Long,
    conf: SQLConf,
    qe: QueryExecution,
    commandContext: Option[CommandContext],
    jobGroupId: Option[String],
    metrics: Map[Long, (String, Seq[Long])]): Unit = {
      // In async mode the closure captures the arguments and logUsage runs later on a pool thread,
      // or not at all if dropped.
      if (!asyncEnabled) {
        logUsage(id, conf, qe, commandContext, jobGroupId, metrics)
      } else {
        threadPoolExecuteWithCapacityCheck(
          () => logUsage(id, conf, qe, commandContext, jobGroupId, metrics))
      }
    }
}
