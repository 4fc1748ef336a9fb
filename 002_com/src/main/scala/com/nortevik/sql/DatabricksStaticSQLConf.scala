/*
 * Declares the runtime's cluster-wide SQL settings as typed Spark config entries, each built with
 * SQLConf.buildStaticConf, which marks the key as static so that a session SET of it is refused,
 * and registers the entry with SQLConf. Each entry pairs a key with a value type (string, boolean,
 * long, int, double, bytes, time or comma-separated list) and either a default or an Option-valued
 * absence. Scala initializes an object's vals on first access, so these entries are registered
 * only when some code first touches this object. Registering the same key twice fails.
 */
package com.nortevik.sql

import java.util.concurrent.TimeUnit

import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.internal.SQLConf

/**
 * The runtime's static SQL configurations: read once per cluster, they cannot be set in a session.
 */
object DatabricksStaticSQLConf {
  import SQLConf.buildStaticConf

  /**
   * createOptional yields an entry whose read returns Option[String]. None, not an empty string,
   * marks the unset case, so callers must handle absence explicitly.
   */
  val ACL_CHECK_IMPL =
    buildStaticConf("spark.databricks.acl.checkImpl")
      .doc("Class of the permission checks; unset uses the base class.")
      .stringConf
      .createOptional

  val ACL_ENABLED =
    buildStaticConf("spark.databricks.acl.enabled")
      .doc("When true, table access control is on.")
      .booleanConf
      .createWithDefault(false)

  val ACL_FILESYSTEM_CHECK_IMPL =
    buildStaticConf("spark.databricks.acl.fileSystemCheckImpl")
      .doc("Class of the file system safety checks; unset uses the base class.")
      .stringConf
      .createOptional

  /**
   * Like the other class-name entries, this holds only text. Nothing here loads the class or
   * checks that it exists.
   */
  val ACL_PROVIDER =
    buildStaticConf("spark.databricks.acl.provider")
      .doc("Class of the access control provider.")
      .stringConf
      .createOptional

  /**
   * This is a plain long with no unit parsing, so the value is a bare count of seconds such as 10,
   * not "10s". With the defaults, a 60-second window spans six 10-second sampling periods.
   */
  val CLUSTER_LOAD_MOVING_AVERAGE_PERIODIC_SCHEDULE =
    buildStaticConf("spark.databricks.sql.clusterLoad.movingAverage.periodSeconds")
      .doc("Seconds between samples of the cluster load moving average.")
      .longConf
      .createWithDefault(10L)

  val CLUSTER_LOAD_MOVING_AVERAGE_WINDOW_SIZE =
    buildStaticConf("spark.databricks.sql.clusterLoad.movingAverage.windowSeconds")
      .doc("Window in seconds of the cluster load moving average.")
      .longConf
      .createWithDefault(60L)

  val ENFORCE_TABLE_OWNER_ASSIGNMENT =
    buildStaticConf("spark.databricks.acl.enforceTableOwnerAssignment")
      .doc("When true, created tables get an owner where an access control provider is set.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The string gets no format check when the configuration is loaded. Any text is accepted here as
   * the key.
   */
  val FORCE_SET_PUBLIC_KEY =
    buildStaticConf("spark.databricks.sqlgateway.forceSet.publicKey")
      .doc("Base64 X.509 EC public key that checks passwords of SET -f.")
      .stringConf
      .createWithDefault("")

  /**
   * The value is a fraction of the volume, where 0.7 means 70 percent. No range check bounds it to
   * 0–1 here.
   */
  val IO_CACHE_GUARANTEED_DISK_UTILIZATION =
    buildStaticConf("spark.databricks.io.cache.guaranteedDiskUtilization")
      .doc("Share of the volume the disk cache may always fill.")
      .doubleConf
      .createWithDefault(0.7)

  /**
   * bytesConf(ByteUnit.BYTE) reads the value as bytes and accepts suffixed strings with binary
   * multiples. The default "10g" becomes 10 × 1024³ = 10737418240 bytes, and a bare number is
   * taken as bytes.
   */
  val IO_CACHE_MIN_DISK_AVAILABLE =
    buildStaticConf("spark.databricks.io.cache.minDiskAvailable")
      .doc("Space the disk cache leaves free on the volume.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("10g")

  /**
   * It is read as an Int with default 1. No lower or upper bound is enforced here.
   */
  val IO_CACHE_NUM_SUBDIR_LEVELS =
    buildStaticConf("spark.databricks.io.cache.numSubdirLevels")
      .doc("Number of subdirectory levels of the page cache.")
      .intConf
      .createWithDefault(1)

  val IO_CACHE_TRACEFILE =
    buildStaticConf("spark.databricks.io.cache.tracefile")
      .doc("File the native disk cache traces to.")
      .stringConf
      .createWithDefault("")

  val IO_CACHE_VMODULE =
    buildStaticConf("spark.databricks.io.cache.vmodule")
      .doc("Logging modules of the native disk cache.")
      .stringConf
      .createWithDefault("")

  val IO_UNIFIED_CACHE_ENABLED =
    buildStaticConf("spark.databricks.io.cache.unified.enabled")
      .doc("When true, the unified disk cache is used.")
      .booleanConf
      .createWithDefault(false)

  val ISOLATED_PYSPARK_UDF_ENABLED =
    buildStaticConf("spark.databricks.pyspark.isolatedUDF.enabled")
      .doc("When true, Python UDFs run in isolation.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The default is a fully qualified class name stored as text. Nothing in this object loads or
   * checks that class.
   */
  val MAC_CLIENT_CLASS_NAME =
    buildStaticConf("spark.databricks.delta.macClient.className")
      .doc("Class of the maintenance service client.")
      .stringConf
      .createWithDefault("com.nortevik.sql.transaction.tahoe.DisabledMACClient")

  val MAC_ENABLED =
    buildStaticConf("spark.databricks.delta.mac.enabled")
      .doc("When true, the maintenance service client is on.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The same byte parsing as IO_CACHE_MIN_DISK_AVAILABLE applies, so "10g" reads as 10737418240
   * bytes.
   */
  val PARQUET_CACHE_MAX_DISK_USAGE =
    buildStaticConf("spark.databricks.io.cache.maxDiskUsage")
      .doc("Disk space the cache may always use.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("10g")

  /**
   * This is an Int count with default 1. No range check is attached.
   */
  val PARQUET_CACHE_NUM_WRITERS =
    buildStaticConf("spark.databricks.io.cache.numWriters")
      .doc("Number of page cache writer threads.")
      .intConf
      .createWithDefault(1)

  val QUERY_PROFILE_PARAMS_EVENT_ENABLED =
    buildStaticConf("spark.databricks.queryProfile.paramsEvent.enabled")
      .doc("When true, query profile parameters are posted as an event instead of the profile.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The value is a fraction, so 0.1 is a tenth. The latency percentage threshold further down is
   * on a 0–100 scale instead, so the two must not be mixed up.
   */
  val QUERY_REJECTION_COST_ESTIMATION_OVERHEAD_QUOTA =
    buildStaticConf("spark.databricks.sql.queryRejection.costEstimation.overheadQuota")
      .doc("Share of time cost estimation may take before it stops.")
      .doubleConf
      .createWithDefault(0.1)

  /**
   * This is a plain count of timeouts as a long, default 10, with no unit suffix accepted.
   */
  val QUERY_REJECTION_COST_ESTIMATION_OVERHEAD_QUOTA_TIMEOUT_COUNT =
    buildStaticConf("spark.databricks.sql.queryRejection.costEstimation.overheadQuota.timeoutCount")
      .doc("Number of cost estimation timeouts from which the quota applies.")
      .longConf
      .createWithDefault(10L)

  /**
   * timeConf(TimeUnit.MILLISECONDS) turns a suffixed duration into milliseconds, so "10min" reads
   * as 600000. A bare number is taken as milliseconds.
   */
  val QUERY_REJECTION_COST_ESTIMATION_OVERHEAD_QUOTA_WARMUP_TIME =
    buildStaticConf("spark.databricks.sql.queryRejection.costEstimation.overheadQuota.warmupTime")
      .doc("Time after which the cost estimation quota applies.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("10min")

  /**
   * The queue length is an Int, default 100, and sits beside the thread count of the next entry,
   * default 4. Neither has a bound here.
   */
  val QUERY_REJECTION_COST_ESTIMATION_THREADPOOL_QUEUE_SIZE =
    buildStaticConf("spark.databricks.sql.queryRejection.costEstimation.threadPool.queueSize")
      .doc("Number of cost estimations that may wait.")
      .intConf
      .createWithDefault(100)

  val QUERY_REJECTION_COST_ESTIMATION_THREADPOOL_SIZE =
    buildStaticConf("spark.databricks.sql.queryRejection.costEstimation.threadPool.size")
      .doc("Number of cost estimation threads.")
      .intConf
      .createWithDefault(4)

  /**
   * The value is milliseconds as a plain long, not a timeConf, so a suffix such as "1s" fails to
   * parse. The default 1000 is one second.
   */
  val QUERY_REJECTION_COST_ESTIMATION_TIMEOUT_MS =
    buildStaticConf("spark.databricks.sql.queryRejection.costEstimation.timeoutMs")
      .doc("Timeout in milliseconds of a cost estimation.")
      .longConf
      .createWithDefault(1000L)

  val QUERY_REJECTION_PARSED_PLAN_RUNTIME_CATEGORY_ENABLED =
    buildStaticConf("spark.databricks.sql.queryRejection.parsedPlanRuntimeCategory.enabled")
      .doc("When true, the runtime category is first taken from the parsed plan.")
      .booleanConf
      .createWithDefault(false)

  val QUERY_REJECTION_QUERY_COST_FEATURE_LOGGING_ENABLED =
    buildStaticConf("spark.databricks.sql.queryRejection.queryCostFeatureLogging.enabled")
      .doc("When true, query cost features are logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The key string is long enough to be split onto its own line. Building and registering the
   * entry works as for every other entry.
   */
  val QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_DEFAULT_CATEGORY_SHORT =
    buildStaticConf(
      "spark.databricks.sql.queryRejection.tableToQueryLatencyCache.defaultCategoryShort")
      .doc("When true, tables without latency statistics count as short.")
      .booleanConf
      .createWithDefault(false)

  val QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED =
    buildStaticConf("spark.databricks.sql.queryRejection.tableToQueryLatencyCache.enabled")
      .doc("When true, query latencies are tracked per table.")
      .booleanConf
      .createWithDefault(false)

  /**
   * This is an Int count of tables, default 1000, with no range check.
   */
  val QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_SIZE =
    buildStaticConf("spark.databricks.sql.queryRejection.tableToQueryLatencyCache.size")
      .doc("Number of tables whose latencies are tracked.")
      .intConf
      .createWithDefault(1000)

  /**
   * The value is measured on 0–100, so the default 90.0 means 90 percent. Writing 0.9 here would
   * mean under one percent.
   */
  val QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_SHORT_QUERY_PERCENTAGE_THRESHOLD =
    buildStaticConf(
      "spark.databricks.sql.queryRejection.tableToQueryLatencyCache.shortQueryPercentageThreshold")
      .doc("Percentage (0-100) of short queries from which a table counts as short.")
      .doubleConf
      .createWithDefault(90.0)

  /**
   * The duration is parsed like the warm-up time, so "1min" reads as 60000 ms.
   */
  val RESULT_CACHING_CLEANUP_INTERVAL =
    buildStaticConf("spark.databricks.sql.resultCaching.cleanupInterval")
      .doc("Interval between cleanups of the result cache.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("1min")

  /**
   * Under binary multiples, "100m" is 100 × 1024² = 104857600 bytes.
   */
  val RESULT_CACHING_MAX_INDIVIDUAL_RESULT_SIZE =
    buildStaticConf("spark.databricks.sql.resultCaching.maxIndividualResultSize")
      .doc("Largest result that is cached.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("100m")

  /**
   * The default "1g" is 1073741824 bytes, about ten times the default single-result limit above.
   */
  val RESULT_CACHING_SIZE =
    buildStaticConf("spark.databricks.sql.resultCaching.size")
      .doc("Size of the result cache.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1g")

  /**
   * This is one of the entries whose default is true, so the behavior is on unless the cluster
   * sets it to false.
   */
  val RESULT_CACHING_SPARK_CONF_INVALIDATION =
    buildStaticConf("spark.databricks.sql.resultCaching.sparkConfInvalidation.enabled")
      .doc("When true, cached results are keyed by the session configuration.")
      .booleanConf
      .createWithDefault(true)

  /**
   * The duration "24h" reads as 86400000 ms.
   */
  val RESULT_CACHING_TIME_EVICTION =
    buildStaticConf("spark.databricks.sql.resultCaching.timeEviction")
      .doc("Time after which a cached result is evicted.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("24h")

  val ROW_COLUMN_SECURE_VIEW_PLAN_EXPLAIN_ENABLED =
    buildStaticConf("spark.databricks.sql.rowColumn.secureViewPlanExplain.enabled")
      .doc("When true, EXPLAIN shows the plan inside secure views.")
      .booleanConf
      .createWithDefault(false)

  val SECURE_CATALOG_RESTRICT_OBJ_LISTS =
    buildStaticConf("spark.databricks.acl.restrictObjectLists")
      .doc("When true, object lists show only the objects the user may see.")
      .booleanConf
      .createWithDefault(true)

  val SET_FILTERING_ENABLED =
    buildStaticConf("spark.databricks.sqlgateway.setFiltering.enabled")
      .doc("When true, SET is limited to the allowed configurations.")
      .booleanConf
      .createWithDefault(true)

  val SQLGATEWAY_ALLOW_DELTA_WRITE_ONLY =
    buildStaticConf("spark.databricks.sqlgateway.allowDeltaWriteOnly")
      .doc("When true, the gateway writes only Delta tables.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_ALLOW_REMOTE_DATA_SOURCES =
    buildStaticConf("spark.databricks.sqlgateway.allowRemoteDataSources")
      .doc("When true, the remote data sources of the allowlist may be used.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_BLOCK_CACHE =
    buildStaticConf("spark.databricks.sqlgateway.blockCache")
      .doc("When true, the gateway refuses CACHE commands.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_BLOCK_CREATE_FUNCTION =
    buildStaticConf("spark.databricks.sqlgateway.blockCreateFunction")
      .doc("When true, the gateway refuses CREATE FUNCTION.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_BLOCK_FILES =
    buildStaticConf("spark.databricks.sqlgateway.blockFiles")
      .doc("When true, the gateway refuses direct file access.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_BLOCK_GLOBAL_TEMP_VIEWS =
    buildStaticConf("spark.databricks.sqlgateway.blockGlobalTempViews")
      .doc("When true, the gateway refuses global temporary views.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_BLOCK_LOAD_DATA =
    buildStaticConf("spark.databricks.sqlgateway.blockLoadData")
      .doc("When true, the gateway refuses LOAD DATA.")
      .booleanConf
      .createWithDefault(false)

  val SQLGATEWAY_BLOCK_UDFS =
    buildStaticConf("spark.databricks.sqlgateway.blockUDFs")
      .doc("When true, the gateway refuses user-defined functions.")
      .booleanConf
      .createWithDefault(false)

  /**
   * toSequence splits the string on commas and trims each item, so "delta, parquet" gives
   * Seq("delta", "parquet"). The default is a list of seven names.
   */
  val SQLGATEWAY_DATA_SOURCES_WHITELIST =
    buildStaticConf("spark.databricks.sqlgateway.dataSourcesWhitelist")
      .doc("Data sources the gateway may use.")
      .stringConf
      .toSequence
      .createWithDefault(Seq("delta", "parquet", "csv", "json", "orc", "text", "avro"))

  val SQLGATEWAY_ENABLED =
    buildStaticConf("spark.databricks.sqlgateway.enabled")
      .doc("When true, the session runs as a SQL gateway.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The default is Nil, an empty list. A configured value is split from a comma-separated string
   * like the other list settings.
   */
  val SQLGATEWAY_REMOTE_DATA_SOURCES_ALLOWLIST =
    buildStaticConf("spark.databricks.sqlgateway.remoteDataSourcesAllowlist")
      .doc("Remote data sources the gateway may use when they are allowed.")
      .stringConf
      .toSequence
      .createWithDefault(Nil)

  val SQLGATEWAY_RENAME_ENDPOINT_TO_WAREHOUSE =
    buildStaticConf("spark.databricks.sqlgateway.renameEndpointToWarehouse")
      .doc("When true, messages say warehouse instead of endpoint.")
      .booleanConf
      .createWithDefault(true)

  val SQL_ONLY_ACL_ENABLED =
    buildStaticConf("spark.databricks.acl.sqlOnly")
      .doc("When true, SQL-only table access control is on.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The value reads as None when the key is unset, since there is no default.
   */
  val SQL_SERVICE_ENDPOINT_ID =
    buildStaticConf("spark.databricks.sqlservice.endpointId")
      .doc("Id of the SQL endpoint.")
      .stringConf
      .createOptional

  /**
   * This is an Int connection count, default 10, with no range check.
   */
  val STAGING_PRESIGNED_URL_CLIENT_MAX_CONNECTIONS =
    buildStaticConf("spark.databricks.sql.staging.presignedUrlClient.maxConnections")
      .doc("Number of connections of the presigned URL client.")
      .intConf
      .createWithDefault(10)

  /**
   * The value is milliseconds as a bare long, and the default 10000 is ten seconds.
   */
  val STAGING_PRESIGNED_URL_CLIENT_MAX_RETRY_INTERVAL_MILLIS =
    buildStaticConf("spark.databricks.sql.staging.presignedUrlClient.maxRetryIntervalMillis")
      .doc("Longest interval in milliseconds between retries of the presigned URL client.")
      .longConf
      .createWithDefault(10000L)

  /**
   * This is an Int count of retries, default 3, with no range check.
   */
  val STAGING_PRESIGNED_URL_CLIENT_MAX_RETRY_NUM =
    buildStaticConf("spark.databricks.sql.staging.presignedUrlClient.maxRetryNum")
      .doc("Number of retries of the presigned URL client.")
      .intConf
      .createWithDefault(3)

  /**
   * The value is whole seconds as an Int, and the default 60 is one minute. A suffix such as "60s"
   * fails to parse.
   */
  val STAGING_PRESIGNED_URL_CLIENT_TIMEOUT_IN_SECONDS =
    buildStaticConf("spark.databricks.sql.staging.presignedUrlClient.timeoutInSeconds")
      .doc("Timeout in seconds of the presigned URL client.")
      .intConf
      .createWithDefault(60)

  val UNITY_CATALOG_ENABLED =
    buildStaticConf("spark.databricks.unityCatalog.enabled")
      .doc("When true, Unity Catalog is on.")
      .booleanConf
      .createWithDefault(false)

  val UNITY_CATALOG_ENFORCE_PERMISSIONS =
    buildStaticConf("spark.databricks.unityCatalog.enforce.permissions")
      .doc("When true and Unity Catalog is on, its permissions are enforced.")
      .booleanConf
      .createWithDefault(true)

  /**
   * The value is split on commas like the data source list. The default holds three scheme names
   * without the "://" part.
   */
  val UNITY_CATALOG_EXTERNAL_LOCATION_SCHEMES =
    buildStaticConf("spark.databricks.unityCatalog.externalLocation.schemes")
      .doc("URI schemes of external locations.")
      .stringConf
      .toSequence
      .createWithDefault(Seq("s3", "abfss", "gs"))
}
