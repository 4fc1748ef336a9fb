/*
 * Names each metric and event the runtime logs through UsageLogging, as vals of one object, so
 * callers share a single instance per name instead of writing name strings. Every value here is a
 * plain MetricDefinition and none a CentralizableMetric, so none is recorded as product usage. The
 * vals are built once, when the object is first used, and MetricDefinition is Serializable, so any
 * of them can be captured in a closure sent to executors.
 */
package com.nortevik.spark.util

/**
 * The metrics and events that the runtime records through [[UsageLogging]].
 */
object MetricDefinitions {
  /**
   * The logged name of each value is the camel-case form of the val's name after its EVENT_ or
   * METRIC_ prefix, e.g. EVENT_ADVICE_RENDERED_SPARK_UI logs as "adviceRenderedSparkUi". Keep that
   * form, and the alphabetical order, when adding one.
   */
  val EVENT_ADVICE_RENDERED_SPARK_UI = new MetricDefinition("adviceRenderedSparkUi")
  val EVENT_CLOUD_FILES = new MetricDefinition("cloudFiles")
  val EVENT_DATA_LINEAGE = new MetricDefinition("dataLineage")
  val EVENT_DELTA_CACHE_INVALIDATED = new MetricDefinition("deltaCacheInvalidated")
  val EVENT_FILE_READ_FAILURE = new MetricDefinition("fileReadFailure")
  val EVENT_FILE_SCAN = new MetricDefinition("fileScan")
  val EVENT_FILE_WRITE_FAILURE = new MetricDefinition("fileWriteFailure")
  val EVENT_JOIN_INFO = new MetricDefinition("joinInfo")
  val EVENT_LOGGING_FAILURE = new MetricDefinition("loggingFailure")
  val EVENT_OPTIMIZE_LIMIT = new MetricDefinition("optimizeLimit")
  val EVENT_PARQUET_READ_TYPE_INCOMPATIBILITY =
    new MetricDefinition("parquetReadTypeIncompatibility")
  val EVENT_PREDICTIVE_OPTIMIZATION = new MetricDefinition("predictiveOptimization")
  val EVENT_QUERY_COST_ESTIMATION_TASK = new MetricDefinition("queryCostEstimationTask")
  val EVENT_QUERY_EXECUTION_COST_FEATURES = new MetricDefinition("queryExecutionCostFeatures")
  val EVENT_READ_DATA_LINEAGE = new MetricDefinition("readDataLineage")
  /**
   * Logs under the same name, "resultCache", as METRIC_RESULT_CACHE below. MetricDefinition does
   * not override equals, so the two are distinct objects even though their records carry one name.
   */
  val EVENT_RESULT_CACHE = new MetricDefinition("resultCache")
  val EVENT_ROCKSDB = new MetricDefinition("rocksdb")
  val EVENT_ROW_COLUMN_CONTROLS = new MetricDefinition("rowColumnControls")
  val EVENT_SPARK_COLLECT = new MetricDefinition("sparkCollect")
  val EVENT_SPARK_FILE_WRITE = new MetricDefinition("sparkFileWrite")
  val EVENT_SPARK_UTILIZATION_METRICS = new MetricDefinition("sparkUtilizationMetrics")
  val EVENT_STRUCTURED_STREAMING = new MetricDefinition("structuredStreaming")
  val EVENT_STRUCTURED_STREAMING_BROKEN_STATE =
    new MetricDefinition("structuredStreamingBrokenState")
  val EVENT_TAHOE = new MetricDefinition("tahoe")
  val EVENT_TASK_SCHEDULING_LANES_LANE_EXECUTOR_TIMES =
    new MetricDefinition("taskSchedulingLanesLaneExecutorTimes")
  val EVENT_UNITY_CATALOG_TABLE_UPGRADE = new MetricDefinition("unityCatalogTableUpgrade")
  /**
   * The METRIC_ values follow, again sorted by val name.
   */
  val METRIC_EDGE_FEATURE_USAGE = new MetricDefinition("edgeFeatureUsage")
  val METRIC_QUERY_PROFILE = new MetricDefinition("queryProfile")
  val METRIC_QUERY_PROFILE_DEBUG = new MetricDefinition("queryProfileDebug")
  /**
   * Same logged name as EVENT_RESULT_CACHE above; only the object differs.
   */
  val METRIC_RESULT_CACHE = new MetricDefinition("resultCache")
  val METRIC_SPARK_NUM_ACTIVE_TASKS = new MetricDefinition("sparkNumActiveTasks")
  val METRIC_SPARK_NUM_EXECUTORS_ACTIVE = new MetricDefinition("sparkNumExecutorsActive")
  val METRIC_SPARK_NUM_EXECUTORS_ACTIVE_OR_HOLDING_SHUFFLES =
    new MetricDefinition("sparkNumExecutorsActiveOrHoldingShuffles")
  val METRIC_SPARK_NUM_EXECUTORS_TOTAL = new MetricDefinition("sparkNumExecutorsTotal")
  val METRIC_SPARK_NUM_PENDING_TASKS = new MetricDefinition("sparkNumPendingTasks")
  val METRIC_SPARK_NUM_TASK_SLOTS_TOTAL = new MetricDefinition("sparkNumTaskSlotsTotal")
  val METRIC_SQL_PLAN_SIMPLE = new MetricDefinition("sqlPlanSimple")
  val METRIC_SQL_USAGE_LOGGING_DEBUG = new MetricDefinition("sqlUsageLoggingDebug")
  val METRIC_SQL_USAGE_LOGGING_THREAD_POOL_DROP_EVENT =
    new MetricDefinition("sqlUsageLoggingThreadPoolDropEvent")
  /**
   * Last value; the logged name is what toString returns.
   */
  val METRIC_SYNC_COMMAND_DURATION = new MetricDefinition("syncCommandDuration")
}
