package com.nortevik.sql.execution.arrowcollect

import java.time.Instant

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.SqlGatewayConfig
import com.nortevik.sql.cloudfetch.{CloudPresignedUrlHandler, CloudPresignedUrlHandlerImpl, CloudPresignedUrlRequester}

import org.apache.spark.TaskContext
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.collect.Collector
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.TaskContextEdge._
import org.apache.spark.sql.execution.SparkPlanEdge._

/**
 * A helper class to hold some collection arguments for ArrowCollect.
 *
 * @param maxRecordsPerBatch   Maximum number of records per Arrow Batch.
 * @param maxBytesPerBatch     Maximum estimated byte size per Arrow Batch.
 * @param maxBytesPerFile      Maximum estimated byte size per cloud fetch file.
 * @param driverUploadThreshold    Result Byte size threshold to trigger driver upload instead of
 *                                 individual executor upload to cloud store.
 * @param executorUploadThreshold  Result Byte size threshold used for executor upload.
 * @param spillThresholdBytes    Spill threshold for buffering spool chunks during
 *                               serialization of result.
 * @param useCompression       Whether to use compression when sending.
 * @param timeZoneId           Time zone id used when collecting timestamps.
 * @param limit                Number of rows to take, -1 means collecting all rows.
 * @param byteLimit            Max total size of serialized results to return.
 * @param trimBatchesToRowLimit Whether to trim record batches to stop strictly at rowLimit.
 * @param resultFormat         Format of results, which determines which HybridResultCollector to use.
 * @param resultExpiry         Time at which the results expire.
 */
private[arrowcollect] case class CloudStoreCollectorArgs(
    maxRecordsPerBatch: Int,
    maxBytesPerBatch: Int,
    maxBytesPerFile: Int,
    driverUploadThreshold: Long,
    executorUploadThreshold: Long,
    spillThresholdBytes: Long,
    useCompression: Boolean,
    timeZoneId: String,
    limit: Int,
    byteLimit: Option[Long],
    trimBatchesToRowLimit: Boolean,
    resultFormat: ResultFormatOptions,
    resultExpiry: Option[Instant] = None)

object CloudStoreCollector {

  private def getHybridResultCollector(dataFormat: ResultFormatOptions)
    : HybridResultCollector[_] = {
    // Only these three format types are matched; any other ResultFormatOptions subtype throws a
    // MatchError.
    dataFormat match {
      case _: ArrowResultOptions => HybridArrowCollector
      case _: CsvResultOptions => HybridCsvCollector
      case _: JsonArrayOptions => HybridJsonArrayCollector
    }
  }

  /**
   * Collects rows of `plan` in the form of cloud fetch files and returns an implementation
   * of `HybridCloudStoreSparkResult` that contains information about these files.
   */
  def hybridCollect(
      plan: SparkPlan,
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      args: CloudStoreCollectorArgs): HybridCloudStoreSparkResult = {

    val limit = args.limit
    val resultFormat = args.resultFormat
    val byteLimit = args.byteLimit

    // Only with a non-negative limit, since -1 means all rows; the plan's own executeTake then
    // fetches just `limit` rows to the driver.
    if (limit >= 0 && Collector.overridesExecuteTake(plan)) {

      val rows = plan.executeTake(limit)
      getHybridResultCollector(resultFormat).driverCollect(
        rows.iterator,
        plan.schema,
        resultFormat,
        plan.sparkContext.getConf,
        TaskContext.empty(),
        cloudPresignedUrlHandler,
        args)
    } else if (Collector.overridesExecuteCollect(plan)) {

      val rowsArray = plan.executeCollect()
      // executeCollect returns every row, so the limit is applied afterwards on the driver; -1
      // keeps the whole array.
      val limitedRows = if (limit >= 0) rowsArray.take(limit) else rowsArray
      getHybridResultCollector(resultFormat).driverCollect(
        limitedRows.iterator,
        plan.schema,
        resultFormat,
        plan.sparkContext.getConf,
        TaskContext.empty(),
        cloudPresignedUrlHandler,
        args)
    } else {

      // Executor path: each partition's rows are serialized and handled inside its task, not on
      // the driver.
      val cloudStoreRDD = plan.execute().mapPartitionsInternal { iter =>
        // Read inside the task closure, where a real task context exists; the driver paths above
        // pass TaskContext.empty() instead.
        val context = TaskContext.get()
        getHybridResultCollector(resultFormat).mapPartitionsForExecutorCollect(
          iter,
          plan.schema,
          resultFormat,
          context,
          cloudPresignedUrlHandler,
          args)
      }

      // The aggregator is told the partition count so it can account for one result per partition.
      val sparkResultBuilder = getHybridResultCollector(resultFormat).taskAggregatorForExecutorCollect(
        plan.schema,
        resultFormat,
        plan.sparkContext.getConf,
        cloudPresignedUrlHandler,
        cloudStoreRDD.partitions.length,
        args)

      new RDDBatchCollector(plan.conf, sparkResultBuilder, cloudStoreRDD, limit, byteLimit, plan)
        .collect()
    }
  }

  def hybridCollect(
      plan: SparkPlan,
      limit: Int = -1,
      maxBytesPerFile: Int = -1,
      useCompression: Boolean,
      hybridUploadMode: HybridUploadMode
      = HybridUploadMode.THRESHOLD_BASED_UPLOAD,
      trimBatchesToRowLimit: Boolean = false,
      presignedUrlHandler: Option[CloudPresignedUrlHandler] = None,
      resultFormat: ResultFormatOptions = ArrowResultOptions())
    : HybridCloudStoreSparkResult = {
    val conf = SQLConf.get
    val sparkConf = plan.sparkContext.getConf
    val timeZoneId = conf.sessionLocalTimeZone
    // getOrElse only builds a new handler, and its requester, when the caller passed none.
    val cloudPresignedUrlHandler
      = presignedUrlHandler.getOrElse(getPresignedUrlHandler(conf, sparkConf))

    val maxRecordsPerBatch = conf.getConf(ARROW_COLLECT_MAX_RECORDS_PER_BATCH)
    val maxBytesPerBatch = conf.getConf(ARROW_COLLECT_MAX_BYTES_PER_BATCH)
    val maxAllowedBytesPerFile = conf.getConf(CLOUD_COLLECT_MAX_BYTES_PER_FILE)

    val defaultDriverThreshold = conf
      .getConf(THRIFTSERVER_CLOUD_STORE_BASED_SET_DRIVER_UPLOAD_THRESHOLD)
    val defaultExecutorThreshold = conf
      .getConf(THRIFTSERVER_CLOUD_STORE_BASED_SET_EXECUTOR_UPLOAD_THRESHOLD)

    // Forcing upload mode config has a higher precedence than configuration thresholds.
    val (driverUploadThreshold, executorUploadThreshold) =
      hybridUploadMode match {
        // Long.MaxValue thresholds can never be reached by a result size, so upload is never
        // triggered.
        case HybridUploadMode.DISABLE_UPLOAD => (Long.MaxValue, Long.MaxValue)
        // A zero driver threshold is the lowest possible byte size, forcing driver upload while
        // keeping the configured executor threshold.
        case HybridUploadMode.FORCE_DRIVER_UPLOAD => (0L, defaultExecutorThreshold)
        // Use both configurations
        case HybridUploadMode.THRESHOLD_BASED_UPLOAD =>
          (defaultDriverThreshold, defaultExecutorThreshold)
      }

    val spillThresholdBytes = conf.getConf(COLLECT_SPILL_THRESHOLD)
    val byteLimit = conf.getConf(CLOUD_COLLECT_MAX_RESULT_SIZE)


    // A negative request (default -1) means the configured maximum; otherwise the request is
    // capped by it, e.g. 200 MB requested with a 100 MB maximum gives 100 MB.
    val setMaxBytesPerFile = if (maxBytesPerFile < 0) {
      maxAllowedBytesPerFile
    } else {
      Math.min(maxBytesPerFile, maxAllowedBytesPerFile)
    }

    val args =
      CloudStoreCollectorArgs(maxRecordsPerBatch, maxBytesPerBatch, setMaxBytesPerFile,
        driverUploadThreshold, executorUploadThreshold, spillThresholdBytes,
        useCompression, timeZoneId, limit, byteLimit, trimBatchesToRowLimit, resultFormat,
        resolveExpiry(conf))

    hybridCollect(plan, cloudPresignedUrlHandler, args)
  }

  def getPresignedUrlHandler(conf: SQLConf, sparkConf: org.apache.spark.SparkConf)
  : CloudPresignedUrlHandler = {
    val presignedUrlRequester = CloudPresignedUrlRequester.newCreator(sparkConf)
    val timeout = conf.getConf(CLOUD_COLLECT_PUT_REQUEST_TIMEOUT)
    val numRetries = conf.getConf(CLOUD_COLLECT_PUT_REQUEST_MAX_RETRIES)
    val retryInterval = conf.getConf(CLOUD_COLLECT_PUT_REQUEST_RETRY_INTERVAL)
    val refreshUrl = conf.getConf(CLOUD_COLLECT_PUT_REQUEST_REFRESH_URL)
    val cloudPresignedUrlHandler =
      new CloudPresignedUrlHandlerImpl(
        presignedUrlRequester, timeout, numRetries, retryInterval, refreshUrl)
    cloudPresignedUrlHandler
  }

  /**
   * Returns expiry time according to `THRIFTSERVER_CLOUD_STORE_BASED_SET_RETENTION_SECONDS`,
   * or None when the SQL gateway is disabled or no retention is set.
   *
   * If `extendWithCacheMetadataLifetime`, we add
   * `REMOTE_RESULT_CACHE_METADATA_EXPIRATION_SECONDS` to the expiration time.
   */
  def resolveExpiry(
      conf: SQLConf,
      extendWithCacheMetadataLifetime: Boolean = true): Option[Instant] = {
    // With the SQL gateway disabled, results get no expiry, whatever retention is configured.
    if (!SqlGatewayConfig.isSqlGatewayEnabled(conf)) {
      return None
    }
    val retentionEntry = THRIFTSERVER_CLOUD_STORE_BASED_SET_RETENTION_SECONDS
    val cacheValidity = REMOTE_RESULT_CACHE_METADATA_EXPIRATION_SECONDS
    // An unset retention yields None. For example, 3600 s retention plus 600 s cache validity
    // gives now + 4200 s; without the extension it is now + 3600 s.
    conf.getConf(retentionEntry).map { retentionSeconds =>
      val now = Instant.now()
      val lastPossibleCacheAccess = now.plusSeconds(retentionSeconds)
      if (extendWithCacheMetadataLifetime) {
        lastPossibleCacheAccess.plusSeconds(conf.getConf(cacheValidity))
      } else lastPossibleCacheAccess
    }
  }
}
