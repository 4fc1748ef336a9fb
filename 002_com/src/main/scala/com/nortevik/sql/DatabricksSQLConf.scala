/*
 * Declares the runtime's session configuration entries with Spark's SQLConf.buildConf, each with a
 * key, a doc string, a value type and a default or no default. Building an entry registers it with
 * SQLConf, so typed reads through getConf work once the enclosing object has been initialized. A
 * nested object such as AdaptiveExecution or Optimizer.OptimizeLimit is initialized on its own, so
 * its entries register only when it is first referenced. SQLConf refuses to register a key twice,
 * so each key here must be unique across all registered entries. Entries made with
 * createWithDefault or createWithDefaultString read as their type, and createOptional entries read
 * as an Option that is None until set. Several nested objects declare no entries at all.
 */
package com.nortevik.sql

import java.util.concurrent.TimeUnit

import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.internal.SQLConf

/**
 * The runtime's session configurations, in the groups `ShowAllConfigsCommand` lists.
 */
object DatabricksSQLConf {
  import SQLConf.buildConf

  /**
   * Off by default. Boolean entries parse the set text trimmed and in any letter case, so " TRUE "
   * reads as true and any other text fails the read with IllegalArgumentException.
   */
  val AETHER_ENABLED =
    buildConf("spark.databricks.aether.enabled")
      .doc("When true, plans may run on the Aether engine.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int parsed from text. The default 0 is in the zero-or-less range, so by default the
   * rebalance decides; -5 behaves the same as 0.
   */
  val AETHER_FILE_SCAN_NUM_PARTITIONS =
    buildConf("spark.databricks.aether.fileScan.numPartitions")
      .doc("Number of partitions of the metadata subplan of Aether file scans; zero or less " +
        "leaves it to the rebalance.")
      .intConf
      .createWithDefault(0)

  /**
   * A long with no unit conversion: the default 4 is the target depth as written, and text that
   * does not parse as a long fails when read.
   */
  val AETHER_FILE_SCAN_TARGET_PREFETCH_DEPTH =
    buildConf("spark.databricks.aether.fileScan.targetPrefetchDepth")
      .doc("Target prefetch depth of Aether file scans.")
      .longConf
      .createWithDefault(4L)

  /**
   * An int count of bytes. The default 4194304 is 4 × 1024 × 1024, that is 4 MiB, and as an
   * intConf the value cannot go past 2147483647.
   */
  val ARROW_COLLECT_MAX_BYTES_PER_BATCH =
    buildConf("spark.databricks.sql.arrowCollect.maxBytesPerBatch")
      .doc("Maximum number of bytes of an Arrow batch when collecting results.")
      .intConf
      .createWithDefault(4194304)

  /**
   * An int with default 10000 records. It is a separate entry from the 4 MiB byte cap above, and
   * each has its own key under the arrowCollect prefix.
   */
  val ARROW_COLLECT_MAX_RECORDS_PER_BATCH =
    buildConf("spark.databricks.sql.arrowCollect.maxRecordsPerBatch")
      .doc("Maximum number of records of an Arrow batch when collecting results.")
      .intConf
      .createWithDefault(10000)

  /**
   * A byte size parsed from text with unit suffixes, where a bare number counts as bytes. The
   * default "128m" reads as 128 × 1024 × 1024 = 134217728 bytes.
   */
  val AUTO_TUNE_UC_MANAGED_TABLE_MIN_FILE_SIZE =
    buildConf("spark.databricks.delta.autoTune.ucManagedTable.minFileSize")
      .doc("Minimum file size the file size auto tuner uses for managed Unity Catalog tables.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("128m")

  /**
   * An int defaulting to 1000 paths per batch. Its key adds .aws to the parallelDelete prefix that
   * FILES_PARALLEL_DELETE_ENABLED and FILES_PARALLEL_DELETE_PREFERRED also use.
   */
  val AWS_FILES_PARALLEL_DELETE_BATCH_SIZE =
    buildConf("spark.databricks.sql.files.parallelDelete.aws.batchSize")
      .doc("Number of paths deleted per batch by a parallel delete.")
      .intConf
      .createWithDefault(1000)

  /**
   * On by default, unlike most boolean entries in this object, so Bloom filter skipping applies
   * unless a session sets it to false.
   */
  val BLOOMFILTER_SKIPPING_ENABLED =
    buildConf("spark.databricks.io.skipping.bloomFilter.enabled")
      .doc("When true, Bloom filter indexes are used to skip files.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A double defaulting to -1.0, inside the negative range that turns the feature off. With 0.6, a
   * host would need at least 60% of a bucket's cached data to be preferred.
   */
  val BUCKETED_SCAN_MAJORITY_RATIO_THRESHOLD =
    buildConf("spark.databricks.io.cache.bucketedScan.majorityRatioThreshold")
      .doc("Share of a bucket's cached data a host must hold to be preferred for it; a negative " +
        "value turns majority cache awareness off.")
      .doubleConf
      .createWithDefault(-1.0)

  /**
   * Defaults to false. Only text that parses as true switches to log-only handling, and text that
   * is not a boolean fails the read instead of falling back to the default.
   */
  val BYPASS_CORRECTNESS_CHECK_ON_DETERMINING_AUTO_SHUFFLE_PARTITIONS =
    buildConf("spark.databricks.streaming.autoShufflePartitions.bypassCorrectnessCheck")
      .doc("When true, a possible correctness issue found in the checkpoint's shuffle " +
        "partitions is only logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. Like every entry here it is set per session, so one session can turn parallel
   * resolution on without changing the others.
   */
  val CATALOG_PARALLEL_TABLE_RESOLUTION =
    buildConf("spark.databricks.sql.catalog.parallelTableResolution.enabled")
      .doc("When true, the tables of a query are resolved in parallel.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It has its own key, separate from CATALOG_PARALLEL_TABLE_RESOLUTION, so the
   * two can be set independently.
   */
  val CATALOG_TABLE_RESOLUTION_FAST_PATH_ENABLED =
    buildConf("spark.databricks.sql.catalog.tableResolutionFastPath.enabled")
      .doc("When true, the tables of a query are resolved up front by the fast path.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int byte estimate. The default 20971520 is 20 × 1024 × 1024, that is 20 MiB per cloud fetch
   * file.
   */
  val CLOUD_COLLECT_MAX_BYTES_PER_FILE =
    buildConf("spark.databricks.cloudFetch.maxBytesPerFile")
      .doc("Maximum estimated number of bytes of a cloud fetch file.")
      .intConf
      .createWithDefault(20971520)

  /**
   * An optional byte size with no default. Reading it gives None until it is set, and a set value
   * such as "1g" reads as Some(1073741824).
   */
  val CLOUD_COLLECT_MAX_RESULT_SIZE =
    buildConf("spark.databricks.cloudFetch.maxResultSize")
      .doc("Maximum number of bytes of a result collected to cloud storage.")
      .bytesConf(ByteUnit.BYTE)
      .createOptional

  /**
   * An int defaulting to 3 retries. The remote result cache upload entries further down use the
   * same defaults for retries, URL refresh, retry interval and timeout.
   */
  val CLOUD_COLLECT_PUT_REQUEST_MAX_RETRIES =
    buildConf("spark.databricks.cloudFetch.putRequest.maxRetries")
      .doc("Number of retries of an upload to cloud storage.")
      .intConf
      .createWithDefault(3)

  /**
   * On by default. The text "false" turns it off, while text such as "no" fails the boolean parse.
   */
  val CLOUD_COLLECT_PUT_REQUEST_REFRESH_URL =
    buildConf("spark.databricks.cloudFetch.putRequest.refreshUrl")
      .doc("When true, a new presigned URL is requested before retrying an upload.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A time read in milliseconds: a bare number counts as milliseconds and suffixes are converted.
   * So the default "100ms" reads as 100, and "2s" would read as 2000.
   */
  val CLOUD_COLLECT_PUT_REQUEST_RETRY_INTERVAL =
    buildConf("spark.databricks.cloudFetch.putRequest.retryInterval")
      .doc("Base interval between retries of an upload to cloud storage.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("100ms")

  /**
   * A time read in milliseconds. The default "60s" reads as 60 × 1000 = 60000.
   */
  val CLOUD_COLLECT_PUT_REQUEST_TIMEOUT =
    buildConf("spark.databricks.cloudFetch.putRequest.timeout")
      .doc("Timeout of an upload to cloud storage.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("60s")

  /**
   * Off by default, so the cleanSource option has no effect until a session sets this to true.
   */
  val CLOUD_FILES_CLEAN_SOURCE_ENABLED =
    buildConf("spark.databricks.cloudFiles.cleanSource.enabled")
      .doc("When true, the cleanSource option of Auto Loader is honoured.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The false default keeps the lower-bound check on the cleanSource retention
   * duration in force.
   */
  val CLOUD_FILES_CLEAN_SOURCE_RETENTION_DURATION_UNSAFE =
    buildConf("spark.databricks.cloudFiles.cleanSource.retentionDuration.unsafe")
      .doc("When true, the cleanSource retention duration is not checked against its lower bound.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A time read in milliseconds. The default "60s" reads as 60000, the same as the initial delay
   * entry below.
   */
  val CLOUD_FILES_LISTING_MONITOR_REPORT_FREQUENCY =
    buildConf("spark.databricks.cloudFiles.listingMonitor.reportFrequency")
      .doc("Interval between listing metrics reports.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("60s")

  /**
   * A time read in milliseconds. The default "60s" reads as 60000, matching the report frequency
   * above.
   */
  val CLOUD_FILES_LISTING_MONITOR_REPORT_INIT_DELAY =
    buildConf("spark.databricks.cloudFiles.listingMonitor.reportInitDelay")
      .doc("Delay before the first listing metrics report.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("60s")

  /**
   * Off by default. The false default keeps the lower-bound check on maxFileAge in force.
   */
  val CLOUD_FILES_MAX_FILE_AGE_UNSAFE =
    buildConf("spark.databricks.cloudFiles.maxFileAge.unsafe")
      .doc("When true, the maxFileAge option is not checked against its lower bound.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. Like the other cloudFiles switches it is set per session and read with the
   * plain boolean parse.
   */
  val CLOUD_FILES_RECTIFY_SCHEMA_EVOLUTION =
    buildConf("spark.databricks.cloudFiles.rectifySchemaEvolution.enabled")
      .doc("When true, the schema is inferred again from the rescued data of an unknown field.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. With it on, inferred columns named a and A would be merged into one column.
   */
  val CLOUD_FILES_RESOLVE_SCHEMA_CASE_CONFLICTS =
    buildConf("spark.databricks.cloudFiles.resolveSchemaCaseConflicts.enabled")
      .doc("When true, inferred columns that differ only by case are merged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Free text defaulting to "ERROR". As a stringConf, nothing checks that a set value is a real
   * log level.
   */
  val CLOUD_FILES_ROCKS_DB_LOG_LEVEL =
    buildConf("spark.databricks.cloudFiles.rocksDB.logLevel")
      .doc("Log level of the RocksDB instances of Auto Loader.")
      .stringConf
      .createWithDefault("ERROR")

  /**
   * Optional text with no default. It reads as None until a root location is set.
   */
  val CLOUD_FILES_ROOT_SCHEMA_LOCATION =
    buildConf("spark.databricks.cloudFiles.rootSchemaLocation")
      .doc("Root location under which Auto Loader stores inferred schemas.")
      .stringConf
      .createOptional

  /**
   * On by default, so every column of an inferred schema is nullable unless a session sets this to
   * false.
   */
  val CLOUD_FILES_SCHEMA_FORCE_NULLABLE =
    buildConf("spark.databricks.cloudFiles.schema.forceNullable")
      .doc("When true, every column of the inferred schema is nullable.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default. A key prefix may change between runs only while this reads true.
   */
  val CLOUD_FILES_SOURCE_ALLOW_PREFIX_CHANGE =
    buildConf("spark.databricks.cloudFiles.source.allowPrefixChange")
      .doc("When true, the key prefix of a source may change between runs.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 1. The entry declares no range, so any text that parses as an int is
   * accepted.
   */
  val CLOUD_FILES_SOURCE_PROTOCOL_VERSION =
    buildConf("spark.databricks.cloudFiles.source.protocolVersion")
      .doc("Protocol version of the Auto Loader source.")
      .intConf
      .createWithDefault(1)

  /**
   * On by default. Setting it to false leaves the rescued data column out of inferred schemas.
   */
  val CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_ADD_RESCUED_DATA_COLUMN =
    buildConf("spark.databricks.cloudFiles.schemaInference.addRescuedDataColumn")
      .doc("When true, the rescued data column is added to inferred schemas.")
      .booleanConf
      .createWithDefault(true)

  /**
   * On by default. The sampled amount is bounded by the byte and file sample entries below, 50 GiB
   * and 1000 files by default.
   */
  val CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_ENABLED =
    buildConf("spark.databricks.cloudFiles.schemaInference.enabled")
      .doc("When true, Auto Loader infers the schema of its source.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A byte size. The default "50g" reads as 50 × 1024³ = 53687091200 bytes, which needs a long
   * because it is larger than any int.
   */
  val CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_BYTES =
    buildConf("spark.databricks.cloudFiles.schemaInference.sampleSize.numBytes")
      .doc("Number of bytes sampled for schema inference.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("50g")

  /**
   * An int defaulting to 1000 files. It is a separate bound from the byte sample size above.
   */
  val CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_FILES =
    buildConf("spark.databricks.cloudFiles.schemaInference.sampleSize.numFiles")
      .doc("Number of files sampled for schema inference.")
      .intConf
      .createWithDefault(1000)

  /**
   * Off by default, so cloud_files cannot be used in streaming queries until a session turns this
   * on.
   */
  val CLOUD_FILES_SQL_API =
    buildConf("spark.databricks.cloudFiles.sqlApi.enabled")
      .doc("When true, cloud_files may be used in streaming queries.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The set text is parsed trimmed and in any letter case.
   */
  val CODEGEN_RUNNING_WINDOW_FUNCTIONS =
    buildConf("spark.databricks.sql.codegen.runningWindowFunctions.enabled")
      .doc("When true, running window functions are code generated.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, so adjacent partial and final aggregates stay as two operators unless a
   * session sets this.
   */
  val COLLAPSE_PARTIAL_AND_FINAL_AGGREGATES =
    buildConf("spark.databricks.sql.collapsePartialAndFinalAggregates.enabled")
      .doc("When true, adjacent partial and final aggregates are collapsed into one.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A byte size. The default "64m" reads as 64 × 1024 × 1024 = 67108864 bytes of collected data.
   */
  val COLLECT_SPILL_THRESHOLD =
    buildConf("spark.databricks.sql.collect.spillThreshold")
      .doc("Number of collected bytes above which collected batches are spilled.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("64m")

  /**
   * Off by default. It is a boolean, so text other than true or false fails when read.
   */
  val CONSISTENT_FILE_SPLITTING_ENABLED =
    buildConf("spark.databricks.io.consistentFileSplitting.enabled")
      .doc("When true, files are split at the same offsets on every scan.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Optional text: None until a role is set, and nothing here checks the form of a set value.
   */
  val CREDENTIAL_ASSUMED_ROLE =
    buildConf("spark.databricks.sql.credential.assumedRole")
      .doc("IAM role assumed for data access.")
      .stringConf
      .createOptional

  /**
   * On by default. Setting it to false turns off this vectorized Parquet reader for the session.
   */
  val DATABRICKS_PARQUET_VECTORIZED_READER_ENABLED =
    buildConf("spark.databricks.io.parquet.vectorizedReader.enabled")
      .doc("When true, the runtime's vectorized Parquet reader is used.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default. DataLineageListener records lineage with the query's own session active, so
   * this session's value at that moment decides for each query.
   */
  val DATA_LINEAGE_ENABLED =
    buildConf("spark.databricks.dataLineage.enabled")
      .doc("When true, data lineage is recorded.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It is a boolean read per session.
   */
  val DELTA_CATALOG_ENABLED =
    buildConf("spark.databricks.sql.deltaCatalog.enabled")
      .doc("When true, the DeltaCatalog is the V2 session catalog.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default, so a Delta table is refused as a plain file source unless a session sets this
   * to false.
   */
  val DELTA_FORMAT_CHECK_ENABLED =
    buildConf("spark.databricks.cloudFiles.deltaFormatCheck.enabled")
      .doc("When true, Auto Loader refuses to read a Delta table as files.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Text defaulting to "hyperloglog". Any other built-in name or a class name is stored as
   * written, with no check when it is set.
   */
  val DELTA_SAMPLE_NDV_ESTIMATOR =
    buildConf("spark.databricks.delta.sample.ndvEstimator")
      .doc("Distinct count estimator of sampled statistics: a built-in name or a class name.")
      .stringConf
      .createWithDefault("hyperloglog")

  /**
   * An int defaulting to 100 sampled values.
   */
  val DELTA_SAMPLE_NDV_MIN_FILTERED_VALUES =
    buildConf("spark.databricks.delta.sample.ndvMinFilteredValues")
      .doc("Minimum number of sampled values the distinct count estimators need.")
      .intConf
      .createWithDefault(100)

  /**
   * A double defaulting to 1.0. For example, 0.5 would halve the weight given to values seen only
   * once.
   */
  val DELTA_SAMPLE_NDV_UNIQUE_VALUES_WEIGHT =
    buildConf("spark.databricks.delta.sample.ndvUniqueValuesWeight")
      .doc("Weight of the values seen once in the distinct ratio estimator.")
      .doubleConf
      .createWithDefault(1.0)

  /**
   * A time read in milliseconds. The default "10min" reads as 10 × 60 × 1000 = 600000.
   */
  val DIRECTORY_COMMIT_MARKER_REFRESH_INTERVAL =
    buildConf("spark.databricks.sql.directoryCommit.markerRefreshInterval")
      .doc("Interval at which the start marker of a directory commit is refreshed.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("10min")

  /**
   * Off by default, so event_log stays unavailable until a session sets this to true.
   */
  val DLT_EVENT_LOG_TVF_ENABLED =
    buildConf("spark.databricks.pipelines.eventLogTVF.enabled")
      .doc("When true, the event_log table-valued function is available.")
      .booleanConf
      .createWithDefault(false)

  /**
   * DLTUpdate's doc says the runtime's object is loaded by the name held here. The default is the
   * fully qualified name of the DLTUpdate trait itself.
   */
  val DLT_SYNC_UPDATE_OBJECT_NAME =
    buildConf("spark.databricks.pipelines.syncUpdate.objectName")
      .doc("Name of the object that runs a synchronous streaming table update.")
      .stringConf
      .createWithDefault("com.nortevik.sql.DLTUpdate")

  /**
   * Off by default. It covers only hash-partitioned shuffles that run outside adaptive execution.
   */
  val EXCHANGE_VALIDATION_ENABLED =
    buildConf("spark.databricks.sql.exchangeValidation.enabled")
      .doc("When true, hash-partitioned shuffles are validated outside adaptive execution.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. EXECUTOR_SIDE_BROADCAST_DP_REUSE below has its own key and its own false
   * default.
   */
  val EXECUTOR_SIDE_BROADCAST =
    buildConf("spark.databricks.sql.executorSideBroadcast.enabled")
      .doc("When true, broadcasts are built on executors.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. Its key sits under the executorSideBroadcast prefix of the entry above.
   */
  val EXECUTOR_SIDE_BROADCAST_DP_REUSE =
    buildConf("spark.databricks.sql.executorSideBroadcast.dynamicPruningReuse.enabled")
      .doc("When true, dynamic pruning reuses executor-side broadcasts.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A byte size. The default "4m" reads as 4 × 1024 × 1024 = 4194304 bytes.
   */
  val EXTERNAL_UDF_BATCH_CUTOFF_THRESHOLD_BYTES =
    buildConf("spark.databricks.sql.externalUDF.batchCutoffThresholdBytes")
      .doc("Number of bytes after which a batch sent to an external UDF is cut.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("4m")

  /**
   * An int defaulting to 10000 rows per batch. It is a separate cap from the 4 MiB byte cutoff
   * above.
   */
  val EXTERNAL_UDF_BATCH_NUM_ROWS_LIMIT =
    buildConf("spark.databricks.sql.externalUDF.batchNumRowsLimit")
      .doc("Maximum number of rows of a batch sent to an external UDF; must be positive.")
      .intConf
      .createWithDefault(10000)

  /**
   * A long in seconds. The default 600 is 10 minutes for each batch.
   */
  val EXTERNAL_UDF_PER_BATCH_TIMEOUT_SECONDS =
    buildConf("spark.databricks.sql.externalUDF.perBatchTimeoutSeconds")
      .doc("Timeout in seconds of one batch of an external UDF.")
      .longConf
      .createWithDefault(600L)

  /**
   * Off by default, so the next batch is not prepared while the current one runs unless a session
   * turns this on.
   */
  val EXTERNAL_UDF_PREFETCH_ENABLED =
    buildConf("spark.databricks.sql.externalUDF.prefetch.enabled")
      .doc("When true, the next batch for an external UDF is prepared while the current one runs.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. Sharing is limited to the UDFs of one execution.
   */
  val EXTERNAL_UDF_SANDBOX_SHARING =
    buildConf("spark.databricks.sql.externalUDF.sandboxSharing.enabled")
      .doc("When true, the UDFs of one execution share a sandbox.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long in seconds. The default 120 is 2 minutes.
   */
  val EXTERNAL_UDF_SESSION_CREATION_TIMEOUT_SECONDS =
    buildConf("spark.databricks.sql.externalUDF.sessionCreationTimeoutSeconds")
      .doc("Timeout in seconds of creating an external UDF session.")
      .longConf
      .createWithDefault(120L)

  /**
   * On by default. FILES_PARALLEL_DELETE_PREFERRED and the AWS batch size entry share its
   * parallelDelete key prefix.
   */
  val FILES_PARALLEL_DELETE_ENABLED =
    buildConf("spark.databricks.sql.files.parallelDelete.enabled")
      .doc("When true, files are deleted in parallel when the file system has no multiple delete.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default. Its doc concerns Azure and GCP, while the batch size entry above is keyed for
   * AWS.
   */
  val FILES_PARALLEL_DELETE_PREFERRED =
    buildConf("spark.databricks.sql.files.parallelDelete.preferred")
      .doc("When true, individual parallel deletes are preferred on Azure and GCP.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, like AETHER_ENABLED. With this false, a plan that engine cannot run falls back
   * instead of failing.
   */
  val FORCE_AETHER =
    buildConf("spark.databricks.aether.force")
      .doc("When true, a plan that Aether cannot run fails instead of falling back.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, so H3 expressions stay unavailable until a session sets this.
   */
  val GEO_H3_ENABLED =
    buildConf("spark.databricks.sql.geo.h3.enabled")
      .doc("When true, H3 expressions may be used.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It is a separate switch from the H3 entry above.
   */
  val GEO_TYPES_ENABLED =
    buildConf("spark.databricks.sql.geo.types.enabled")
      .doc("When true, geospatial type expressions may be used.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Text defaulting to "/api/2.0/idbfs", a path placed under the API URL. Nothing checks a set
   * value.
   */
  val IDBFS_ENDPOINT =
    buildConf("spark.databricks.idbfs.endpoint")
      .doc("Path of the IDBFS API under the API URL.")
      .stringConf
      .createWithDefault("/api/2.0/idbfs")

  /**
   * An int defaulting to 10000 rows. REDUCE_INSERT_VALUE_WRITE_AMPLIFICATION_ENABLED further down
   * is a separate switch for INSERT VALUES partitioning.
   */
  val INSERT_VALUE_MIN_ROWS_PER_PARTITION =
    buildConf("spark.databricks.delta.insertValue.minRowsPerPartition")
      .doc("Minimum number of rows per partition of an INSERT VALUES.")
      .intConf
      .createWithDefault(10000)

  /**
   * A double defaulting to 0.0. When IO_COMPRESSED_CACHE_ENABLED below is set, its value decides
   * instead of this ratio.
   */
  val IO_CACHE_AUTO_COMPRESSION_RATIO =
    buildConf("spark.databricks.io.cache.autoCompressionRatio")
      .doc("Compression ratio that decides whether cached data is kept compressed.")
      .doubleConf
      .createWithDefault(0.0)

  /**
   * Optional pattern text. It reads as None until set, and the text is stored as written.
   */
  val IO_CACHE_BLACKLIST_REGEX =
    buildConf("spark.databricks.io.cache.blacklistRegex")
      .doc("Pattern of paths that are never cached.")
      .stringConf
      .createOptional

  /**
   * Off by default. The Parquet staleness switch further down is a separate entry.
   */
  val IO_CACHE_DELTA_STALE_DATA_EVICTION_ENABLED =
    buildConf("spark.databricks.io.cache.delta.staleDataEviction.enabled")
      .doc("When true, stale cached data of Delta sources is evicted.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. IO_CACHE_PARQUET_ENABLED below defaults to true but applies only once this is
   * on.
   */
  val IO_CACHE_ENABLED =
    buildConf("spark.databricks.io.cache.enabled")
      .doc("When true, remote data is cached on local disks.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default, but it depends on IO_CACHE_ENABLED, which is off by default, so with both
   * defaults no Parquet data is cached.
   */
  val IO_CACHE_PARQUET_ENABLED =
    buildConf("spark.databricks.io.cache.parquet.enabled")
      .doc("When true and caching is on, Parquet data is cached.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A boolean marker defaulting to false, stored like any other session setting.
   */
  val IO_CACHE_PARQUET_IS_DELTA_SOURCE =
    buildConf("spark.databricks.io.cache.parquet.isDeltaSource")
      .doc("Set on scans of Delta tables.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A byte size. The default "1g" reads as 1073741824 bytes per node.
   */
  val IO_CACHE_PARQUET_MAX_METADATA_SIZE =
    buildConf("spark.databricks.io.cache.parquet.maxMetadataSize")
      .doc("Maximum size of the cached Parquet metadata of one node.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1g")

  /**
   * Off by default. The file status fetch timeout below, 10000 ms by default, belongs to this
   * check.
   */
  val IO_CACHE_PARQUET_STALE_DATA_EVICTION_ENABLED =
    buildConf("spark.databricks.io.cache.parquet.staleDataEviction.enabled")
      .doc("When true, stale cached Parquet data is evicted.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long in milliseconds, not a time string, so "10s" fails to parse. The default 10000 is 10
   * seconds.
   */
  val IO_CACHE_PARQUET_STALE_DATA_EVICTION_FILESTATUS_FETCH_TIMEOUT_MS =
    buildConf("spark.databricks.io.cache.parquet.staleDataEviction.fileStatusFetchTimeoutMs")
      .doc("Timeout in milliseconds of fetching the file status to check staleness.")
      .longConf
      .createWithDefault(10000L)

  /**
   * Comma-separated text kept as one string, since this is a plain stringConf. The default lists
   * five scheme prefixes.
   */
  val IO_CACHE_PREFIX =
    buildConf("spark.databricks.io.cache.prefix")
      .doc("Comma-separated file system scheme prefixes whose data is cached.")
      .stringConf
      .createWithDefault("s3,wasb,abfs,gs,dbfs")

  /**
   * An optional boolean. None leaves the choice to the auto compression ratio above, while
   * Some(true) or Some(false) forces it.
   */
  val IO_COMPRESSED_CACHE_ENABLED =
    buildConf("spark.databricks.io.cache.compressed.enabled")
      .doc("When set, whether cached data is kept compressed, whatever the auto compression ratio.")
      .booleanConf
      .createOptional

  /**
   * A sequence read from text: the value is split on commas, each item is trimmed and empty items
   * are dropped, so "a, b,," reads as Seq("a", "b"). The default is empty.
   */
  val IO_LOGGING_WHITELIST_CONFIGS =
    buildConf("spark.databricks.io.logging.whitelistConfigs")
      .doc("Keys of the configurations logged with file write metrics.")
      .stringConf
      .toSequence
      .createWithDefault(Nil)

  /**
   * Off by default. It is a boolean read per session.
   */
  val ISOLATED_PANDAS_UDF_ENABLED =
    buildConf("spark.databricks.pyspark.isolatedPandasUDF.enabled")
      .doc("When true, Pandas UDFs run in isolation.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It is a marker set on maintenance clusters.
   */
  val IS_MAC_CLUSTER =
    buildConf("spark.databricks.delta.isMacCluster")
      .doc("Set on maintenance clusters.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 1 partition. SUPPORT_INITIAL_NUM_PARTITION_WHEN_SELECTIVE, off by
   * default, decides whether selective plans start from their own count.
   */
  val LIMIT_INITIAL_NUM_PARTITIONS_WHEN_SELECTIVE =
    buildConf("spark.databricks.sql.collect.selectiveLimitInitialNumPartitions")
      .doc("Number of partitions a collect first scans for selective plans.")
      .intConf
      .createWithDefault(1)

  /**
   * Off by default. It is separate from the general prefix-listing switch below, which is also
   * off.
   */
  val LIST_KEYS_WITH_PREFIX_AZURE_ENABLED =
    buildConf("spark.databricks.cloudFiles.listKeysWithPrefix.azure.enabled")
      .doc("When true, listing with a key prefix is used on Azure.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The Azure entry above has its own key.
   */
  val LIST_KEYS_WITH_PREFIX_ENABLED =
    buildConf("spark.databricks.cloudFiles.listKeysWithPrefix.enabled")
      .doc("When true, listing with a key prefix is used.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 100 partitions per table.
   */
  val MAC_CLIENT_MAX_NUM_PARTITION_INFO =
    buildConf("spark.databricks.delta.macClient.maxNumPartitionInfo")
      .doc("Maximum number of partitions reported to the maintenance service per table.")
      .intConf
      .createWithDefault(100)

  /**
   * A long defaulting to 1000 entries. The push interval entry below is a separate bound.
   */
  val MAC_CLIENT_PUSH_ENTRIES_THRESHOLD =
    buildConf("spark.databricks.delta.macClient.pushEntriesThreshold")
      .doc("Number of entries after which they are pushed to the maintenance service.")
      .longConf
      .createWithDefault(1000L)

  /**
   * A long in minutes. The default 10 is 600 seconds.
   */
  val MAC_CLIENT_PUSH_INTERVAL_MINUTES =
    buildConf("spark.databricks.delta.macClient.pushIntervalMinutes")
      .doc("Interval in minutes between pushes to the maintenance service.")
      .longConf
      .createWithDefault(10L)

  /**
   * A long in bytes. The default 1048576 is 1 MiB, so a 512 KiB scan falls below it.
   */
  val MAC_CLIENT_SMALL_SCAN_THRESHOLD_BYTES =
    buildConf("spark.databricks.delta.macClient.smallScanThresholdBytes")
      .doc("Number of bytes below which a scan is not reported.")
      .longConf
      .createWithDefault(1048576L)

  /**
   * A long in minutes. The default 30 is half an hour.
   */
  val MAC_CLIENT_TOKEN_REFRESH_MINUTES =
    buildConf("spark.databricks.delta.macClient.tokenRefreshMinutes")
      .doc("Interval in minutes between token refreshes of the maintenance client.")
      .longConf
      .createWithDefault(30L)

  /**
   * An optional int. None falls back to the instance size, and a set value reads as Some(n).
   */
  val MAX_CLUSTER_CAPACITY =
    buildConf("spark.databricks.sql.queryRejection.maxClusterCapacity")
      .doc("Number of queries the cluster runs at once; unset uses the instance size.")
      .intConf
      .createOptional

  /**
   * Off by default. The curve in question is the one named by MDC_SPACE_FILLING_CURVE below.
   */
  val MDC_RECORD_CURVE =
    buildConf("spark.databricks.delta.optimize.recordCurve")
      .doc("When true, the curve used by OPTIMIZE is recorded in the file tags.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Text defaulting to "hilbert". Any text is accepted when set.
   */
  val MDC_SPACE_FILLING_CURVE =
    buildConf("spark.databricks.delta.optimize.spaceFillingCurve")
      .doc("Space-filling curve used by OPTIMIZE.")
      .stringConf
      .createWithDefault("hilbert")

  /**
   * A long defaulting to 0.
   */
  val NUM_TASK_FAILURES_BEFORE_IGNORING_FILE =
    buildConf("spark.databricks.io.numTaskFailuresBeforeIgnoringFile")
      .doc("Number of task failures on a file before it is ignored.")
      .longConf
      .createWithDefault(0L)

  /**
   * On by default. Setting it to false turns off code generation for the columnar Parquet writer.
   */
  val PARQUET_COLUMNAR_WRITER_CODEGEN_ENABLED =
    buildConf("spark.databricks.io.parquet.columnarWriter.codegen.enabled")
      .doc("When true, the columnar Parquet writer is code generated.")
      .booleanConf
      .createWithDefault(true)

  // Read by key as text, where an empty value means unset, so the entry takes any text.
  val PARQUET_IS_DELTA_WRITE =
    // The default is the text "false", so getConf returns a String here, not a Boolean.
    buildConf("spark.databricks.io.parquet.isDeltaWrite")
      .doc("Set to true on writes of Delta tables.")
      .stringConf
      .createWithDefault("false")

  /**
   * On by default. With it on, a struct with none of its fields in a file is still read through
   * one of its fields.
   */
  val PARQUET_READ_ANY_FIELD_FOR_MISSING_STRUCT =
    buildConf("spark.databricks.io.parquet.readAnyFieldForMissingStruct")
      .doc("When true, a struct none of whose fields are in a file is read through any field of " +
        "it.")
      .booleanConf
      .createWithDefault(true)

  /**
   * On by default, unlike most of the native engine switches in this object.
   */
  val PHOTON_APPROX_COUNT_DISTINCT_ENABLED =
    buildConf("spark.databricks.photon.approxCountDistinct.enabled")
      .doc("When true, Photon runs HyperLogLog++ approximate count distinct aggregates.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A testing switch, off by default, with the same boolean parse as the other switches.
   */
  val PHOTON_AQE_BROADCAST_JOIN_SPARK_BUILD_ENABLED =
    buildConf("spark.databricks.photon.aqe.broadcastJoinSparkBuild.enabled")
      .doc("Testing: rebuild broadcast joins over a Spark build side as Photon joins.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A testing switch, off by default.
   */
  val PHOTON_AQE_SPARK_FINAL_AGG_ENABLED =
    buildConf("spark.databricks.photon.aqe.sparkFinalAgg.enabled")
      .doc("Testing: run final aggregates in Spark.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The native Parquet writer's array and map switches further down are separate
   * entries.
   */
  val PHOTON_ARRAY_AND_MAP_TYPES_ENABLED =
    buildConf("spark.databricks.photon.arrayAndMapTypes.enabled")
      .doc("When true, Photon handles arrays and maps.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It is a boolean read per session.
   */
  val PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED =
    buildConf("spark.databricks.photon.convertIfInAggregationToFilter.enabled")
      .doc("When true, IF inside aggregates is turned into aggregate filters.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. Each of the other entries under this key prefix has its own key and default.
   */
  val PHOTON_ENABLED =
    buildConf("spark.databricks.photon.enabled")
      .doc("When true, queries run on Photon where they can.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It is an experimental switch.
   */
  val PHOTON_EXPERIMENTAL_SINGLE_RANGE_PARTITION_ENABLED =
    buildConf("spark.databricks.photon.experimental.singleRangePartition.enabled")
      .doc("When true, range partitioning reports a single partition.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default.
   */
  val PHOTON_EXPLAIN_SECTION_ENABLED =
    buildConf("spark.databricks.photon.explainSection.enabled")
      .doc("When true, EXPLAIN shows the Photon section.")
      .booleanConf
      .createWithDefault(true)

  /**
   * On by default. Percentile is the doc's example of such an aggregate.
   */
  val PHOTON_HASH_BASED_AGGREGATES_ENABLED =
    buildConf("spark.databricks.photon.hashBasedAggregates.enabled")
      .doc("When true, Photon runs aggregates that keep their values in a hash table, such as " +
        "percentile.")
      .booleanConf
      .createWithDefault(true)

  /**
   * An int defaulting to 100 leaf fields, so an array of structs with 101 leaf fields is over the
   * limit.
   */
  val PHOTON_HOF_NESTED_STRUCT_LIMIT =
    buildConf("spark.databricks.photon.hof.nestedStructLimit")
      .doc("Maximum number of leaf fields of an array Photon takes in higher-order functions.")
      .intConf
      .createWithDefault(100)

  /**
   * Off by default.
   */
  val PHOTON_OPTIMIZED_GROUP_BY_ROLLUP_ENABLED =
    buildConf("spark.databricks.photon.optimizedGroupByRollup.enabled")
      .doc("When true, GROUP BY ROLLUP runs on Photon.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. It belongs to the native writer, which PHOTON_PARQUET_WRITER_ENABLED also
   * leaves off by default.
   */
  val PHOTON_PARQUET_WRITER_ARRAYS_ENABLED =
    buildConf("spark.databricks.photon.parquetWriter.arrays.enabled")
      .doc("When true, the native Parquet writer writes arrays.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The array and map switches around it widen what this writer writes.
   */
  val PHOTON_PARQUET_WRITER_ENABLED =
    buildConf("spark.databricks.photon.parquetWriter.enabled")
      .doc("When true, Parquet files are written by the native writer.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, like the arrays switch.
   */
  val PHOTON_PARQUET_WRITER_MAPS_ENABLED =
    buildConf("spark.databricks.photon.parquetWriter.maps.enabled")
      .doc("When true, the native Parquet writer writes maps.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. PHOTON_EXPERIMENTAL_SINGLE_RANGE_PARTITION_ENABLED is a separate switch.
   */
  val PHOTON_RANGE_PARTITIONING_ENABLED =
    buildConf("spark.databricks.photon.rangePartitioning.enabled")
      .doc("When true, Photon does range partitioning.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 8192 rows, which is 2^13.
   */
  val PHOTON_SCAN_BATCH_SIZE =
    buildConf("spark.databricks.photon.scan.batchSize")
      .doc("Maximum number of rows of a batch of the Photon scan.")
      .intConf
      .createWithDefault(8192)

  /**
   * A double fraction. With the default 0.5, a 3 MiB dictionary in a 4 MiB column chunk is 0.75
   * and over the limit.
   */
  val PHOTON_SCAN_DICTIONARY_FILTERING_DICTIONARY_SIZE_FRACTION_LIMIT =
    buildConf("spark.databricks.photon.scan.dictionaryFiltering.dictionarySizeFractionLimit")
      .doc("Largest dictionary size, as a fraction of the column chunk, that dictionary " +
        "filtering reads.")
      .doubleConf
      .createWithDefault(0.5)

  /**
   * Off by default. The size fraction and cost limit entries beside it bound this filtering.
   */
  val PHOTON_SCAN_DICTIONARY_FILTERING_ENABLED =
    buildConf("spark.databricks.photon.scan.dictionaryFiltering.enabled")
      .doc("When true, row groups are skipped by their dictionaries.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int cost limit defaulting to 10000.
   */
  val PHOTON_SCAN_DICTIONARY_FILTERING_PREDICATE_EVALUATION_COST_LIMIT =
    buildConf("spark.databricks.photon.scan.dictionaryFiltering.predicateEvaluationCostLimit")
      .doc("Cost limit of evaluating a predicate on a dictionary.")
      .intConf
      .createWithDefault(10000)

  /**
   * Off by default.
   */
  val PHOTON_SCAN_FILTER_PUSHDOWN_ENABLED =
    buildConf("spark.databricks.photon.scan.filterPushdown.enabled")
      .doc("When true, data filters are pushed into the Photon scan.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The firstWave, maxLeafColumns, minTasks, override and penalty entries below
   * refine it.
   */
  val PHOTON_SCAN_LAZY_MATERIALIZATION_ENABLED =
    buildConf("spark.databricks.photon.scan.lazyMaterialization.enabled")
      .doc("When true, columns are read only for rows that pass the filters.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val PHOTON_SCAN_LAZY_MATERIALIZATION_ENABLED_FOR_FIRST_WAVE =
    buildConf("spark.databricks.photon.scan.lazyMaterialization.firstWave.enabled")
      .doc("When true, lazy materialization also applies to the first wave of tasks.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 100 leaf columns.
   */
  val PHOTON_SCAN_LAZY_MATERIALIZATION_MAX_LEAF_COLUMNS =
    buildConf("spark.databricks.photon.scan.lazyMaterialization.maxLeafColumns")
      .doc("Maximum number of leaf columns read lazily.")
      .intConf
      .createWithDefault(100)

  /**
   * An int defaulting to 1 task, the smallest positive count.
   */
  val PHOTON_SCAN_LAZY_MATERIALIZATION_MIN_TASKS =
    buildConf("spark.databricks.photon.scan.lazyMaterialization.minTasks")
      .doc("Minimum number of scan tasks for lazy materialization.")
      .intConf
      .createWithDefault(1)

  /**
   * Off by default, so the estimated benefit still decides.
   */
  val PHOTON_SCAN_LAZY_MATERIALIZATION_OVERRIDE_ENABLED =
    buildConf("spark.databricks.photon.scan.lazyMaterialization.override.enabled")
      .doc("When true, lazy materialization is used whatever its estimated benefit.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A double defaulting to 1.0.
   */
  val PHOTON_SCAN_LAZY_MATERIALIZATION_PENALTY =
    buildConf("spark.databricks.photon.scan.lazyMaterialization.penalty")
      .doc("Penalty weighing the cost of lazy materialization.")
      .doubleConf
      .createWithDefault(1.0)

  /**
   * A byte size. The default "8m" reads as 8388608 bytes.
   */
  val PHOTON_SCAN_MAX_FETCH_SIZE =
    buildConf("spark.databricks.photon.scan.maxFetchSize")
      .doc("Maximum number of bytes of one fetch of the Photon scan.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("8m")

  /**
   * An int defaulting to 16 requests in flight.
   */
  val PHOTON_SCAN_MAX_REQUEST_COUNT =
    buildConf("spark.databricks.photon.scan.maxRequestCount")
      .doc("Maximum number of requests of the Photon scan in flight.")
      .intConf
      .createWithDefault(16)

  /**
   * Off by default. Dictionary filtering above is a separate switch.
   */
  val PHOTON_SCAN_STATS_FILTER_ENABLED =
    buildConf("spark.databricks.photon.scan.statsFilter.enabled")
      .doc("When true, row groups are skipped by their statistics.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 1 partition.
   */
  val PHOTON_SHUFFLE_RUNTIME_FILTER_PARTITION_NUM =
    buildConf("spark.databricks.photon.shuffle.runtimeFilter.partitionNum")
      .doc("Number of partitions of the round-robin shuffle of runtime filters.")
      .intConf
      .createWithDefault(1)

  /**
   * Off by default.
   */
  val PHOTON_SORT_ENABLED =
    buildConf("spark.databricks.photon.sort.enabled")
      .doc("When true, sorts run on Photon.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val PHOTON_TOPK_ENABLED =
    buildConf("spark.databricks.photon.topK.enabled")
      .doc("When true, top-K runs on Photon.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val PHOTON_WINDOW_RANK_FILTER_OPTIMIZATION_ENABLED =
    buildConf("spark.databricks.photon.window.rankFilterOptimization.enabled")
      .doc("When true, rank filters over windows are pushed into Photon.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val PREFETCHING_PARQUET_READER_DELTA_SKIP_GET_STATUS =
    buildConf("spark.databricks.io.parquet.prefetching.deltaSkipGetStatus")
      .doc("When true, Delta scans take file statuses from the log instead of the file system.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A byte size. The default "8m" reads as 8388608, the same as the native scan's max fetch size.
   */
  val PREFETCHING_PARQUET_READER_MAX_FETCH_SIZE =
    buildConf("spark.databricks.io.parquet.prefetching.maxFetchSize")
      .doc("Target number of bytes of one prefetch request.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("8m")

  /**
   * A byte size. The default "0" reads as 0 bytes, so by default no gap between column chunks is
   * bridged.
   */
  val PREFETCHING_PARQUET_READER_MAX_IGNORED_GAP =
    buildConf("spark.databricks.io.parquet.prefetching.maxIgnoredGap")
      .doc("Largest gap between column chunks fetched in one request.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("0")

  /**
   * A byte size. The default "256m" reads as 268435456 bytes, the same as the per-task limit
   * below.
   */
  val PREFETCHING_PARQUET_READER_MAX_MEMORY_USAGE_ON_DRIVER =
    buildConf("spark.databricks.io.parquet.prefetching.maxMemoryUsageOnDriver")
      .doc("Maximum memory the prefetching reader uses on the driver.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("256m")

  /**
   * A byte size. The default "256m" reads as 268435456 bytes per task.
   */
  val PREFETCHING_PARQUET_READER_MAX_MEMORY_USAGE_PER_TASK =
    buildConf("spark.databricks.io.parquet.prefetching.maxMemoryUsagePerTask")
      .doc("Maximum memory the prefetching reader uses per task.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("256m")

  /**
   * A byte size. The default "64k" reads as 65536 bytes.
   */
  val PREFETCHING_PARQUET_READER_MIN_FOOTER_READ_SIZE =
    buildConf("spark.databricks.io.parquet.prefetching.minFooterReadSize")
      .doc("Minimum number of bytes read for a Parquet footer.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("64k")

  /**
   * An int defaulting to 1 thread per task.
   */
  val PREFETCHING_PARQUET_READER_NUM_THREADS_PER_TASK =
    buildConf("spark.databricks.io.parquet.prefetching.numThreadsPerTask")
      .doc("Number of prefetching threads per task.")
      .intConf
      .createWithDefault(1)

  /**
   * A byte size. The default "1m" reads as 1048576 bytes, so a 900 KiB file is read whole.
   */
  val PREFETCHING_PARQUET_READER_SMALL_FILE_LIMIT =
    buildConf("spark.databricks.io.parquet.prefetching.smallFileLimit")
      .doc("Size below which a file is read whole.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1m")

  /**
   * Off by default.
   */
  val PYTHON_UDF_SQL_ENABLED =
    buildConf("spark.databricks.sql.pythonUDF.enabled")
      .doc("When true, Python UDFs may be defined and used in SQL.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Text defaulting to "ZSTD". A set value is not checked against the codec names.
   */
  val QUERY_PROFILE_LOGGING_COMPRESSION_CODEC =
    buildConf("spark.databricks.queryProfile.logging.compressionCodec")
      .doc("Compression codec of logged query profiles, a name of the WrappedMessage compressions.")
      .stringConf
      .createWithDefault("ZSTD")

  /**
   * Off by default.
   */
  val QUERY_PROFILE_LOGGING_LOG_LITERALS =
    buildConf("spark.databricks.queryProfile.logging.logLiterals")
      .doc("When true, literals are logged in query profiles.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The sample rate and text length entries below shape what is exported.
   */
  val QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_ENABLED =
    buildConf("spark.databricks.queryProfile.logging.queryMetadata.enabled")
      .doc("When true, query metadata is exported.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int. The default 1 exports the metadata of every query, and 10 would export one query in
   * ten.
   */
  val QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_SAMPLE_RATE =
    buildConf("spark.databricks.queryProfile.logging.queryMetadata.sampleRate")
      .doc("One in this many queries has its metadata exported; 0 exports none.")
      .intConf
      .createWithDefault(1)

  /**
   * An int defaulting to 10000.
   */
  val QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_SQL_TEXT_MAX_LENGTH =
    buildConf("spark.databricks.queryProfile.logging.queryMetadata.sqlTextMaxLength")
      .doc("Maximum length of an exported view or function text.")
      .intConf
      .createWithDefault(10000)

  /**
   * Off by default.
   */
  val QUERY_PROFILE_LOGGING_LOG_QUERY_SIGNATURES =
    buildConf("spark.databricks.queryProfile.logging.logQuerySignatures")
      .doc("When true, query signatures are logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int. The default 0 is in the zero-or-less range, so by default no redacted SQL is logged.
   */
  val QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH =
    buildConf("spark.databricks.queryProfile.logging.redactedSqlMaxLength")
      .doc("Maximum length of the logged redacted SQL text; zero or less logs none.")
      .intConf
      .createWithDefault(0)

  /**
   * Off by default.
   */
  val QUERY_PROFILE_LOGGING_LOG_STATS =
    buildConf("spark.databricks.queryProfile.logging.logStats")
      .doc("When true, plan statistics are logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long defaulting to 1, so a rule with any effective invocation meets it.
   */
  val QUERY_PROFILE_LOGGING_RULES_EFFECTIVE_INVOCATIONS_THRESHOLD =
    buildConf("spark.databricks.queryProfile.logging.rules.effectiveInvocationsThreshold")
      .doc("Number of effective invocations from which a rule is logged.")
      .longConf
      .createWithDefault(1L)

  /**
   * A long in milliseconds, not a time string. The default is 5.
   */
  val QUERY_PROFILE_LOGGING_RULES_TIME_THRESHOLD_MS =
    buildConf("spark.databricks.queryProfile.logging.rules.timeThresholdMs")
      .doc("Time in milliseconds from which a rule is logged.")
      .longConf
      .createWithDefault(5L)

  /**
   * Off by default.
   */
  val QUERY_PROFILE_LOGGING_TASK_SAMPLING_ENABLED =
    buildConf("spark.databricks.queryProfile.logging.taskSampling.enabled")
      .doc("When true, task samples are logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A byte size. The default "10m" reads as 10485760 bytes.
   */
  val QUERY_PROFILE_LOGGING_THROTTLE_MAX_BLOB_SIZE =
    buildConf("spark.databricks.queryProfile.logging.throttle.maxBlobSize")
      .doc("Largest serialized query profile that is logged.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("10m")

  /**
   * An int defaulting to 100000 expressions.
   */
  val QUERY_PROFILE_LOGGING_THROTTLE_MAX_EXPRS =
    buildConf("spark.databricks.queryProfile.logging.throttle.maxExprs")
      .doc("Largest number of expressions of a logged plan.")
      .intConf
      .createWithDefault(100000)

  /**
   * An int defaulting to 10000 nodes.
   */
  val QUERY_PROFILE_LOGGING_THROTTLE_MAX_NODES =
    buildConf("spark.databricks.queryProfile.logging.throttle.maxNodes")
      .doc("Largest number of nodes of a logged plan.")
      .intConf
      .createWithDefault(10000)

  /**
   * Off by default.
   */
  val QUERY_PROFILE_USAGE_LOG_QPL_ENABLED =
    buildConf("spark.databricks.queryProfile.usageLog.enabled")
      .doc("When true, query profiles are written to the usage log.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. SHORT_QUERY_THRESHOLD further down, 5 seconds by default, sets what counts as
   * very short.
   */
  val QUERY_REJECTION_ALLOW_VERY_SHORT_QUERIES_ENABLED =
    buildConf("spark.databricks.sql.queryRejection.allowVeryShortQueries.enabled")
      .doc("When true, very short queries are never rejected.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The other queryRejection entries tune the rejection once it is on.
   */
  val QUERY_REJECTION_ENABLED =
    buildConf("spark.databricks.sql.queryRejection.enabled")
      .doc("When true, queries are rejected while the cluster is overloaded.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default.
   */
  val QUERY_REJECTION_FALLBACK_TO_SCAN_BASED_MODEL_ENABLED =
    buildConf("spark.databricks.sql.queryRejection.fallbackToScanBasedModel.enabled")
      .doc("When true, the runtime category comes from the scan-based model only.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default. The minimum slots entry below sets the load from which it applies.
   */
  val QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_ENABLED =
    buildConf("spark.databricks.sql.queryRejection.rejectHighCostQueries.enabled")
      .doc("When true, high-cost queries are rejected under high load.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 4.
   */
  val QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_MIN_SLOTS =
    buildConf("spark.databricks.sql.queryRejection.rejectHighCostQueries.minSlots")
      .doc("Load from which high-cost queries are rejected.")
      .intConf
      .createWithDefault(4)

  /**
   * Off by default.
   */
  val QUERY_REJECTION_SHADOW_MODE_ENABLED =
    buildConf("spark.databricks.sql.queryRejection.shadowMode.enabled")
      .doc("When true, rejections are only logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Text defaulting to "Query". Any text is accepted when set.
   */
  val QUERY_REJECTION_STRATEGY =
    buildConf("spark.databricks.sql.queryRejection.strategy")
      .doc("Strategy of query rejection.")
      .stringConf
      .createWithDefault("Query")

  /**
   * A byte size. The default "1m" reads as 1048576 bytes.
   */
  val REMOTE_RESULT_CACHE_MAX_INLINE_RESULT_SIZE =
    buildConf("spark.databricks.sql.remoteResultCache.maxInlineResultSize")
      .doc("Largest result stored inline in the remote result cache metadata.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1m")

  /**
   * A long in seconds. The default 600 is 10 minutes.
   */
  val REMOTE_RESULT_CACHE_METADATA_EXPIRATION_SECONDS =
    buildConf("spark.databricks.sql.remoteResultCache.metadataExpirationSeconds")
      .doc("Lifetime in seconds of remote result cache metadata.")
      .longConf
      .createWithDefault(600L)

  /**
   * An int defaulting to 3, the same as the cloud fetch upload retries.
   */
  val REMOTE_RESULT_CACHE_PUT_REQUEST_MAX_RETRIES =
    buildConf("spark.databricks.sql.remoteResultCache.putRequest.maxRetries")
      .doc("Number of retries of an upload to the remote result cache.")
      .intConf
      .createWithDefault(3)

  /**
   * On by default, as for cloud fetch uploads.
   */
  val REMOTE_RESULT_CACHE_PUT_REQUEST_REFRESH_URL =
    buildConf("spark.databricks.sql.remoteResultCache.putRequest.refreshUrl")
      .doc("When true, a new presigned URL is requested before retrying an upload.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A time in milliseconds. The default "100ms" reads as 100.
   */
  val REMOTE_RESULT_CACHE_PUT_REQUEST_RETRY_INTERVAL =
    buildConf("spark.databricks.sql.remoteResultCache.putRequest.retryInterval")
      .doc("Base interval between retries of an upload to the remote result cache.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("100ms")

  /**
   * A time in milliseconds. The default "60s" reads as 60000.
   */
  val REMOTE_RESULT_CACHE_PUT_REQUEST_TIMEOUT =
    buildConf("spark.databricks.sql.remoteResultCache.putRequest.timeout")
      .doc("Timeout of an upload to the remote result cache.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefaultString("60s")

  /**
   * An int defaulting to 100 waiting uploads.
   */
  val REMOTE_RESULT_CACHE_UPLOAD_QUEUE_SIZE =
    buildConf("spark.databricks.sql.remoteResultCache.uploadQueueSize")
      .doc("Number of uploads to the remote result cache that may wait.")
      .intConf
      .createWithDefault(100)

  /**
   * Off by default. RESULT_CACHING_ENABLED further down is a separate switch.
   */
  val REMOTE_RESULT_CACHING_ENABLED =
    buildConf("spark.databricks.sql.remoteResultCaching.enabled")
      .doc("When true, results are looked up in the remote result cache.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val REDUCE_INSERT_VALUE_WRITE_AMPLIFICATION_ENABLED =
    buildConf("spark.databricks.delta.reduceInsertValueWriteAmplification.enabled")
      .doc("When true, INSERT VALUES plans are given fewer, larger partitions.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default.
   */
  val RESULT_CACHING_CONSTANT_FOLDING_ENABLED =
    buildConf("spark.databricks.sql.resultCaching.constantFolding.enabled")
      .doc("When true, constants are folded in the plan used as cache key.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default.
   */
  val RESULT_CACHING_CURRENT_DATE_ENABLED =
    buildConf("spark.databricks.sql.resultCaching.currentDate.enabled")
      .doc("When true, results of queries using the current date may be cached.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val RESULT_CACHING_CURRENT_TIME_ENABLED =
    buildConf("spark.databricks.sql.resultCaching.currentTime.enabled")
      .doc("When true, results of queries using the current time may be cached.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The currentDate, currentTime, noTables and oneRowRelation switches around it
   * have their own keys, all off by default.
   */
  val RESULT_CACHING_ENABLED =
    buildConf("spark.databricks.sql.resultCaching.enabled")
      .doc("When true, query results are cached.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val RESULT_CACHING_NO_TABLES_ENABLED =
    buildConf("spark.databricks.sql.resultCaching.noTables.enabled")
      .doc("When true, results of queries that read no table may be cached.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val RESULT_CACHING_ONE_ROW_RELATION_ENABLED =
    buildConf("spark.databricks.sql.resultCaching.oneRowRelation.enabled")
      .doc("When true, results of queries over a one-row relation may be cached.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val RETAIN_AUTO_SHUFFLE_PARTITION_IN_CHECKPOINT =
    buildConf("spark.databricks.streaming.autoShufflePartitions.retainInCheckpoint")
      .doc("When true, the shuffle partition count chosen automatically is kept in the checkpoint.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The eviction time and weight entries below bound the reused RDDs.
   */
  val REUSE_STATIC_SUBPLAN_RDDS_ENABLED =
    buildConf("spark.databricks.sql.reuseStaticSubplanRDDs.enabled")
      .doc("When true, RDDs of static subplans are reused across batches.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long in minutes. The default 60 is one hour.
   */
  val REUSE_STATIC_SUBPLAN_RDDS_EVICTION_TIME =
    buildConf("spark.databricks.sql.reuseStaticSubplanRDDs.evictionTimeMinutes")
      .doc("Minutes after which an unused static subplan RDD is evicted.")
      .longConf
      .createWithDefault(60L)

  /**
   * A long defaulting to a total weight of 10000.
   */
  val REUSE_STATIC_SUBPLAN_RDDS_EVICTION_WEIGHT =
    buildConf("spark.databricks.sql.reuseStaticSubplanRDDs.evictionWeight")
      .doc("Total weight of the static subplan RDDs kept.")
      .longConf
      .createWithDefault(10000L)

  /**
   * An int. The default 0 is in the zero-or-less range, so compacting small files is off by
   * default.
   */
  val ROCKS_DB_COMPACT_SMALL_FILES_THRESHOLD =
    buildConf("spark.databricks.rocksDB.compactSmallFilesThreshold")
      .doc("Number of small files from which RocksDB compacts them; zero or less turns it off.")
      .intConf
      .createWithDefault(0)

  /**
   * Off by default. ROCKS_DB_FILE_FORMAT_FIX_VERSION below gives the version used when it is on.
   */
  val ROCKS_DB_FILE_FORMAT_FIX_ENABLED =
    buildConf("spark.databricks.rocksDB.fileFormatFix.enabled")
      .doc("When true, the RocksDB table format version is fixed.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 5.
   */
  val ROCKS_DB_FILE_FORMAT_FIX_VERSION =
    buildConf("spark.databricks.rocksDB.fileFormatFix.version")
      .doc("RocksDB table format version used when it is fixed.")
      .intConf
      .createWithDefault(5)

  /**
   * Off by default.
   */
  val ROCKS_DB_MERGE_SERIALIZATION =
    buildConf("spark.databricks.rocksDB.mergeSerialization.enabled")
      .doc("When true, file events are serialized for RocksDB merges.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val ROCKS_DB_OPTIMIZED_SERIALIZATION =
    buildConf("spark.databricks.rocksDB.optimizedSerialization.enabled")
      .doc("When true, events are stored with the optimized serialization.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long in bytes. The default 1048576 is 1 MiB.
   */
  val ROCKS_DB_OPTIMIZED_SERIALIZATION_BUFFER_SIZE =
    buildConf("spark.databricks.rocksDB.optimizedSerialization.bufferSize")
      .doc("Buffer size of the optimized serialization.")
      .longConf
      .createWithDefault(1048576L)

  /**
   * Off by default.
   */
  val ROW_COLUMN_ACCESS_ENABLED =
    buildConf("spark.databricks.sql.rowColumnAccess.enabled")
      .doc("When true, row filters and column masks are synced.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val ROW_TO_COLUMNAR_INCOMPATIBLE_EXPR_INVARIANT_ENABLED =
    buildConf("spark.databricks.photon.rowToColumnar.incompatibleExprInvariant.enabled")
      .doc("When true, plans are checked for input file expressions over row-to-columnar " +
        "transitions.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int in seconds defaulting to 5.
   */
  val SHORT_QUERY_THRESHOLD =
    buildConf("spark.databricks.sql.queryRejection.shortQueryThreshold")
      .doc("Estimated seconds below which a query is short.")
      .intConf
      .createWithDefault(5)

  /**
   * Off by default.
   */
  val SORT_BY_HASH_ENABLED =
    buildConf("spark.databricks.sql.sortByHash.enabled")
      .doc("When true, sorts are prefixed by a hash of the keys.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Text. Nothing here checks the form of a set address.
   */
  val SPARK_SERVICE_ADDRESS =
    buildConf("spark.databricks.service.address")
      .doc("Address of the shard that runs the service.")
      .stringConf
      .createWithDefault("")

  /**
   * A testing switch, off by default.
   */
  val SPARK_SERVICE_CHECK_SERIALIZATION =
    buildConf("spark.databricks.service.checkSerialization")
      .doc("Testing: check that serialized functions deserialize.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A testing switch, off by default.
   */
  val SPARK_SERVICE_CHECK_SERIALIZATION_PASSTHROUGH_UDFS =
    buildConf("spark.databricks.service.checkSerialization.passthroughUDFs")
      .doc("Testing: pass the serialized blob of UDFs through.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val SPARK_SERVICE_CHECK_TOKEN_AVAILABLE =
    buildConf("spark.databricks.service.checkTokenAvailable")
      .doc("When true, RPCs without a token are refused.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val SPARK_SERVICE_CLIENT_AUTO_ADD_DEPS =
    buildConf("spark.databricks.service.client.autoAddDeps")
      .doc("When true, client dependencies are added to the server.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default.
   */
  val SPARK_SERVICE_CLIENT_CHECK_DEPS =
    buildConf("spark.databricks.service.client.checkDeps")
      .doc("When true, client dependencies are checked against the server.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default. SparkClientContext.clientEnabled is a separate JVM-wide flag, not this session
   * entry.
   */
  val SPARK_SERVICE_CLIENT_ENABLED =
    buildConf("spark.databricks.service.client.enabled")
      .doc("When true, the session runs as a client of the service.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val SPARK_SERVICE_CLIENT_LOCAL_RPC_ENABLED =
    buildConf("spark.databricks.service.client.localRpc.enabled")
      .doc("When true, the client calls the service in process.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 5 retries.
   */
  val SPARK_SERVICE_CLIENT_MAX_RETRIES =
    buildConf("spark.databricks.service.client.maxRetries")
      .doc("Number of retries of a client RPC.")
      .intConf
      .createWithDefault(5)

  /**
   * A long in milliseconds. The default 10000 is 10 seconds, a hundred times the 100 ms minimum
   * below.
   */
  val SPARK_SERVICE_CLIENT_RETRY_MAX_DELAY =
    buildConf("spark.databricks.service.client.retryMaxDelay")
      .doc("Longest delay in milliseconds between client RPC retries.")
      .longConf
      .createWithDefault(10000L)

  /**
   * A long in milliseconds. The default first delay of 100 is below the 10000 ms maximum above.
   */
  val SPARK_SERVICE_CLIENT_RETRY_MIN_DELAY =
    buildConf("spark.databricks.service.client.retryMinDelay")
      .doc("First delay in milliseconds between client RPC retries.")
      .longConf
      .createWithDefault(100L)

  /**
   * An int defaulting to 20 sessions.
   */
  val SPARK_SERVICE_CLIENT_SESSION_CACHE_SIZE =
    buildConf("spark.databricks.service.client.session.cacheSize")
      .doc("Number of client sessions kept.")
      .intConf
      .createWithDefault(20)

  /**
   * On by default.
   */
  val SPARK_SERVICE_CLIENT_SYNC_ANONYMOUS_FUNCTIONS =
    buildConf("spark.databricks.service.client.syncAnonymousFunctions")
      .doc("When true, the classes of anonymous functions are synced to the server.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Text. Nothing here checks the form of a set value.
   */
  val SPARK_SERVICE_CLUSTER_ID =
    buildConf("spark.databricks.service.clusterId")
      .doc("Id of the cluster that runs the service.")
      .stringConf
      .createWithDefault("")

  /**
   * A long defaulting to 0.
   */
  val SPARK_SERVICE_ORG_ID =
    buildConf("spark.databricks.service.orgId")
      .doc("Id of the organization of the service.")
      .longConf
      .createWithDefault(0L)

  /**
   * An int port number defaulting to 54321.
   */
  val SPARK_SERVICE_PORT =
    buildConf("spark.databricks.service.port")
      .doc("Port of the service.")
      .intConf
      .createWithDefault(54321)

  /**
   * Optional text: None until a resource name is set.
   */
  val SPARK_SERVICE_PROTO_SECURITY_MANAGER_ALLOWED_CLASS_LIST =
    buildConf("spark.databricks.service.proto.allowedClassList")
      .doc("Resource naming the classes the proto deserializer allows.")
      .stringConf
      .createOptional

  /**
   * Optional text: None until a resource name is set.
   */
  val SPARK_SERVICE_PROTO_SECURITY_MANAGER_ALLOWED_LAMBDA_LIST =
    buildConf("spark.databricks.service.proto.allowedLambdaList")
      .doc("Resource naming the lambdas the proto deserializer allows.")
      .stringConf
      .createOptional

  /**
   * An int. The default 65536 is 64 KiB.
   */
  val SPARK_SERVICE_REQUEST_HEADER_BUFFER_SIZE =
    buildConf("spark.databricks.service.requestHeaderBufferSize")
      .doc("Request header buffer size of the service.")
      .intConf
      .createWithDefault(65536)

  /**
   * An int. The default 65536 is 64 KiB, matching the request header buffer.
   */
  val SPARK_SERVICE_RESPONSE_BUFFER_SIZE =
    buildConf("spark.databricks.service.responseBufferSize")
      .doc("Response buffer size of the service.")
      .intConf
      .createWithDefault(65536)

  /**
   * An int. The default -1 is negative, so by default the number of accumulators is not capped.
   */
  val SPARK_SERVICE_SERVER_ACCUMULATOR_CACHE_SIZE =
    buildConf("spark.databricks.service.server.accumulatorCacheSize")
      .doc("Number of accumulators the server keeps; negative is unlimited.")
      .intConf
      .createWithDefault(-1)

  /**
   * An int in seconds. The default 3600 is one hour, and a negative value keeps unused
   * accumulators forever.
   */
  val SPARK_SERVICE_SERVER_ACCUMULATOR_CACHE_TIMEOUT_SECONDS =
    buildConf("spark.databricks.service.server.accumulatorCacheTimeoutSeconds")
      .doc("Seconds an unused accumulator is kept; negative is forever.")
      .intConf
      .createWithDefault(3600)

  /**
   * On by default.
   */
  val SPARK_SERVICE_SERVER_CHECK_JVM_ID =
    buildConf("spark.databricks.service.server.checkJvmId")
      .doc("When true, RPCs meant for another server JVM are refused.")
      .booleanConf
      .createWithDefault(true)

  /**
   * On by default, unlike the client switch above.
   */
  val SPARK_SERVICE_SERVER_ENABLED =
    buildConf("spark.databricks.service.server.enabled")
      .doc("When true, the service server is started.")
      .booleanConf
      .createWithDefault(true)

  /**
   * A long in seconds. The default 30 is the wait before answering.
   */
  val SPARK_SERVICE_SERVER_LONG_POLL_TIMEOUT_SECONDS =
    buildConf("spark.databricks.service.server.longPollTimeoutSeconds")
      .doc("Seconds an RPC waits for a result before answering.")
      .longConf
      .createWithDefault(30L)

  /**
   * An int. The default -1 is negative, so by default the number is unlimited.
   */
  val SPARK_SERVICE_SERVER_RDD_CACHE_SIZE =
    buildConf("spark.databricks.service.server.rddCacheSize")
      .doc("Number of executions the server keeps; negative is unlimited.")
      .intConf
      .createWithDefault(-1)

  /**
   * An int in seconds. The default 3600 is one hour.
   */
  val SPARK_SERVICE_SERVER_RDD_CACHE_TIMEOUT_SECONDS =
    buildConf("spark.databricks.service.server.rddCacheTimeoutSeconds")
      .doc("Seconds an unused execution is kept; negative is forever.")
      .intConf
      .createWithDefault(3600)

  /**
   * An int in seconds. The default 3600 is one hour.
   */
  val SPARK_SERVICE_SERVER_RPC_CACHE_TIMEOUT_SECONDS =
    buildConf("spark.databricks.service.server.rpcCacheTimeoutSeconds")
      .doc("Seconds an RPC result is kept; negative is forever.")
      .intConf
      .createWithDefault(3600)

  /**
   * An int. The default -1 is negative, so by default the number is unlimited.
   */
  val SPARK_SERVICE_SERVER_SESSION_CACHE_SIZE =
    buildConf("spark.databricks.service.server.sessionCacheSize")
      .doc("Number of sessions the server keeps; negative is unlimited.")
      .intConf
      .createWithDefault(-1)

  /**
   * An int. The default -1 is negative, so by default the number is unlimited.
   */
  val SPARK_SERVICE_SERVER_SESSION_RELATION_CACHE_SIZE =
    buildConf("spark.databricks.service.server.sessionRelationCacheSize")
      .doc("Number of anonymous relations the server keeps; negative is unlimited.")
      .intConf
      .createWithDefault(-1)

  /**
   * An int in seconds. The default 3600 is one hour.
   */
  val SPARK_SERVICE_SERVER_SESSION_RELATION_CACHE_TIMEOUT_SECONDS =
    buildConf("spark.databricks.service.server.sessionRelationCacheTimeoutSeconds")
      .doc("Seconds an unused anonymous relation is kept; negative is forever.")
      .intConf
      .createWithDefault(3600)

  /**
   * An int in seconds. The default 3600 is one hour.
   */
  val SPARK_SERVICE_SERVER_SESSION_TIMEOUT_SECONDS =
    buildConf("spark.databricks.service.server.sessionTimeoutSeconds")
      .doc("Seconds an unused session is kept; negative is forever.")
      .intConf
      .createWithDefault(3600)

  /**
   * Text. Nothing here checks the form of a set value.
   */
  val SPARK_SERVICE_TOKEN =
    buildConf("spark.databricks.service.token")
      .doc("Token of the service.")
      .stringConf
      .createWithDefault("")

  /**
   * Text defaulting to "2XS". Any text is accepted when set.
   */
  val SQLA_INSTANCE_SIZE =
    buildConf("spark.databricks.sql.queryRejection.instanceSize")
      .doc("Instance size of the SQL warehouse.")
      .stringConf
      .createWithDefault("2XS")

  /**
   * An int defaulting to 1 worker. With SQLA_WORKER_CORES at 4, that gives 1 × 4 = 4 cores.
   */
  val SQLA_NUM_WORKERS =
    buildConf("spark.databricks.sql.queryRejection.numWorkers")
      .doc("Number of workers of the SQL warehouse.")
      .intConf
      .createWithDefault(1)

  /**
   * An int defaulting to 4 cores per worker.
   */
  val SQLA_WORKER_CORES =
    buildConf("spark.databricks.sql.queryRejection.workerCores")
      .doc("Number of cores per worker of the SQL warehouse.")
      .intConf
      .createWithDefault(4)

  /**
   * Off by default.
   */
  val SQL_MODE_READ_ONLY =
    buildConf("spark.databricks.sql.mode.readOnly")
      .doc("When true, the session may only read.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The thread count and queue size entries below size the pool.
   */
  val SQL_USAGE_LOGGING_ASYNC_ENABLED =
    buildConf("spark.databricks.sql.usageLogging.async.enabled")
      .doc("When true, usage logging runs on a thread pool.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val SQL_USAGE_LOGGING_CBO_STATS_TRACK_PLAN =
    buildConf("spark.databricks.sql.usageLogging.cboStats.trackPlan")
      .doc("When true, the plan text is logged with join statistics usage.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val SQL_USAGE_LOGGING_FILE_WRITE =
    buildConf("spark.databricks.sql.usageLogging.fileWrite.enabled")
      .doc("When true, file writes are logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 1 thread.
   */
  val SQL_USAGE_LOGGING_NUM_THREADS =
    buildConf("spark.databricks.sql.usageLogging.numThreads")
      .doc("Number of usage logging threads.")
      .intConf
      .createWithDefault(1)

  /**
   * An int defaulting to 1000 waiting tasks.
   */
  val SQL_USAGE_LOGGING_QUEUE_SIZE =
    buildConf("spark.databricks.sql.usageLogging.queueSize")
      .doc("Number of usage logging tasks that may wait.")
      .intConf
      .createWithDefault(1000)

  /**
   * An int in seconds. The default -1 is negative, so rule tracking is off by default.
   */
  val SQL_USAGE_LOGGING_RULE_TRACKING_TIME_PERIOD =
    buildConf("spark.databricks.sql.usageLogging.ruleTracking.periodSeconds")
      .doc("Period in seconds of rule tracking; negative turns it off.")
      .intConf
      .createWithDefault(-1)

  /**
   * Off by default.
   */
  val SQL_USAGE_LOGGING_SIMPLE_PLAN_ENABLED =
    buildConf("spark.databricks.sql.usageLogging.simplePlan.enabled")
      .doc("When true, the simple plan with metrics is logged.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int in megabytes per core per second. With 4 cores at the default 100, that is 400 MB per
   * second.
   */
  val STATIC_SCAN_RATE =
    buildConf("spark.databricks.sql.queryRejection.staticScanRate")
      .doc("Megabytes a core scans per second.")
      .intConf
      .createWithDefault(100)

  /**
   * Off by default.
   */
  val STREAMING_ALLOW_ROLLBACK_MULTIPLE_BATCHES =
    buildConf("spark.databricks.streaming.rollback.multipleBatches.enabled")
      .doc("When true, several batches may be rolled back.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default.
   */
  val STREAMING_ENFORCE_ALLOWLIST_ON_SHARED_CLUSTER =
    buildConf("spark.databricks.streaming.enforceAllowlistOnSharedCluster")
      .doc("When true, streaming sources and sinks are checked against the allowlist where " +
        "permissions are enforced.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default. The fast path entry below has its own key under the same prefix.
   */
  val STREAMING_OPTIMIZED_FOREACHBATCH_ENABLED =
    buildConf("spark.databricks.streaming.optimizedForeachBatch.enabled")
      .doc("When true, foreachBatch runs the planned batch.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED =
    buildConf("spark.databricks.streaming.optimizedForeachBatch.fastPath.enabled")
      .doc("When true, the optimized foreachBatch takes the fast path.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long in seconds. The default 60 is one minute.
   */
  val STREAMING_STATE_LOG_QUERY_METRICS_MIN_PERIOD_SECONDS =
    buildConf("spark.databricks.streaming.stateStore.logQueryMetricsMinPeriodSeconds")
      .doc("Least number of seconds between logs of state store query metrics.")
      .longConf
      .createWithDefault(60L)

  /**
   * A long in seconds. The default 60 is one minute.
   */
  val STREAMING_STATE_REBALANCING_MIN_PERIOD_SECONDS =
    buildConf("spark.databricks.streaming.stateStore.rebalancingMinPeriodSeconds")
      .doc("Least number of seconds between state store rebalances.")
      .longConf
      .createWithDefault(60L)

  /**
   * Off by default.
   */
  val STREAMING_TABLE_ALTER_PROPERTIES_ENABLED =
    buildConf("spark.databricks.streamingTable.alterProperties.enabled")
      .doc("When true, the properties of streaming tables may be altered.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. LIMIT_INITIAL_NUM_PARTITIONS_WHEN_SELECTIVE above gives the count, 1 by
   * default.
   */
  val SUPPORT_INITIAL_NUM_PARTITION_WHEN_SELECTIVE =
    buildConf("spark.databricks.sql.collect.selectiveInitialNumPartitions.enabled")
      .doc("When true, collects of selective plans start from their own partition count.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A double defaulting to 0.0, so by default no slots are assumed for a query before it runs
   * tasks.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_ESTIMATION_RATIO =
    buildConf("spark.databricks.sql.queryRejection.taskSlotBased.estimationRatio")
      .doc("Share of the task slots a query is assumed to take before it runs tasks.")
      .doubleConf
      .createWithDefault(0.0)

  /**
   * An int defaulting to 1, so with 0 running queries a query is always accepted.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_MIN_QUERY_COUNT =
    buildConf("spark.databricks.sql.queryRejection.taskSlotBased.minQueryCount")
      .doc("Number of running queries below which queries are always accepted.")
      .intConf
      .createWithDefault(1)

  /**
   * A double defaulting to 1.0.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_RATIO =
    buildConf("spark.databricks.sql.queryRejection.taskSlotBased.ratio")
      .doc("Overload ratio of the task slots.")
      .doubleConf
      .createWithDefault(1.0)

  /**
   * A double defaulting to 1.0, that is 100% of the capacity.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_MIN_PERCENTAGE =
    buildConf(
      "spark.databricks.sql.queryRejection.taskSlotBased.rejectHighCostQueries.minPercentage")
      .doc("Share of the capacity from which high-cost queries are rejected.")
      .doubleConf
      .createWithDefault(1.0)

  /**
   * An int defaulting to 1000 running queries.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_THRESHOLD =
    buildConf("spark.databricks.sql.queryRejection.taskSlotBased.threshold")
      .doc("Number of running queries from which queries are rejected.")
      .intConf
      .createWithDefault(1000)

  /**
   * Off by default.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_USE_EXECUTION_START =
    buildConf("spark.databricks.sql.queryRejection.taskSlotBased.useExecutionStart")
      .doc("When true, pending queries are those whose execution has not started.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val TASK_SLOT_BASED_QUERY_REJECTION_USE_TASK_SCHEDULER_STATS =
    buildConf("spark.databricks.sql.queryRejection.taskSlotBased.useTaskSchedulerStats")
      .doc("When true, the load is taken from the task scheduler statistics.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val THRIFTSERVER_ARROW_BASED_SET_TIMESTAMP_AS_STRING =
    buildConf("spark.databricks.thriftserver.arrowBasedRowSet.timestampAsString")
      .doc("When true, Arrow result sets carry timestamps as strings.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A byte size. The default "1m" reads as 1048576 bytes.
   */
  val THRIFTSERVER_CLOUD_STORE_BASED_SET_DRIVER_UPLOAD_THRESHOLD =
    buildConf("spark.databricks.thriftserver.cloudStoreBasedRowSet.driverUploadThreshold")
      .doc("Result size from which the driver uploads results to cloud storage.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1m")

  /**
   * A byte size. The default "1m" reads as 1048576 bytes, the same as the driver threshold above.
   */
  val THRIFTSERVER_CLOUD_STORE_BASED_SET_EXECUTOR_UPLOAD_THRESHOLD =
    buildConf("spark.databricks.thriftserver.cloudStoreBasedRowSet.executorUploadThreshold")
      .doc("Result size from which executors upload results to cloud storage.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1m")

  /**
   * Optional text: None until a mode is set.
   */
  val THRIFTSERVER_CLOUD_STORE_BASED_SET_RESULT_PERSISTENCE_MODE =
    buildConf("spark.databricks.thriftserver.cloudStoreBasedRowSet.resultPersistenceMode")
      .doc("Persistence mode of results uploaded to cloud storage.")
      .stringConf
      .createOptional

  /**
   * An optional long in seconds: None until set.
   */
  val THRIFTSERVER_CLOUD_STORE_BASED_SET_RETENTION_SECONDS =
    buildConf("spark.databricks.thriftserver.cloudStoreBasedRowSet.retentionSeconds")
      .doc("Seconds results uploaded to cloud storage are kept.")
      .longConf
      .createOptional

  /**
   * Off by default.
   */
  val THRIFTSERVER_CLOUD_STORE_BASED_SET_TRIM_ARROW_BATCHES_TO_LIMIT =
    buildConf("spark.databricks.thriftserver.cloudStoreBasedRowSet.trimArrowBatchesToLimit")
      .doc("When true, uploaded Arrow batches stop at the row limit.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val TVF_READ_FILES_FILTER_PARTITION_SCHEMA_ENABLED =
    buildConf("spark.databricks.sql.readFiles.filterPartitionSchema.enabled")
      .doc("When true, read_files drops partition columns not in its schema.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val TVF_READ_FILES_OPTIMIZE_LIMIT =
    buildConf("spark.databricks.sql.readFiles.optimizeLimit.enabled")
      .doc("When true, a literal LIMIT over read_files limits the files it lists.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default. The expiration and size entries below bound the cache.
   */
  val TVF_READ_FILES_SCHEMA_CACHE_ENABLED =
    buildConf("spark.databricks.sql.readFiles.schemaCache.enabled")
      .doc("When true, schemas inferred by read_files are cached.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A long in minutes. The default 60 is one hour.
   */
  val TVF_READ_FILES_SCHEMA_CACHE_EXPIRATION_TIME_IN_MINUTES =
    buildConf("spark.databricks.sql.readFiles.schemaCache.expirationTimeInMinutes")
      .doc("Minutes an unused cached read_files schema is kept.")
      .longConf
      .createWithDefault(60L)

  /**
   * A long defaulting to 1000 schemas.
   */
  val TVF_READ_FILES_SCHEMA_CACHE_MAX_SIZE =
    buildConf("spark.databricks.sql.readFiles.schemaCache.maxSize")
      .doc("Number of read_files schemas cached.")
      .longConf
      .createWithDefault(1000L)

  /**
   * Off by default.
   */
  val UNION_OPTIMIZATION_ENABLED =
    buildConf("spark.databricks.sql.unionOptimization.enabled")
      .doc("When true, unions are optimized under whole-stage codegen.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val UNITY_CATALOG_ALLOW_CROSS_METASTORE_VIEWS =
    buildConf("spark.databricks.unityCatalog.allowCrossMetastoreViews")
      .doc("When true, persistent views may reference objects of other metastores.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val UNITY_CATALOG_FUNCTION_ENABLED =
    buildConf("spark.databricks.unityCatalog.functions.enabled")
      .doc("When true, user-defined functions may be stored in Unity Catalog.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default.
   */
  val UNITY_CATALOG_SYNC_COMMAND_ENABLED =
    buildConf("spark.databricks.unityCatalog.syncCommand.enabled")
      .doc("When true, the SYNC command is available.")
      .booleanConf
      .createWithDefault(false)

  /**
   * An int defaulting to 8 threads.
   */
  val UNITY_CATALOG_SYNC_COMMAND_POOL_SIZE =
    buildConf("spark.databricks.unityCatalog.syncCommand.poolSize")
      .doc("Number of threads of the SYNC SCHEMA command.")
      .intConf
      .createWithDefault(8)

  /**
   * A long in seconds. The default 600 is 10 minutes.
   */
  val UNITY_CATALOG_SYNC_COMMAND_TASK_CREATION_TIMEOUT_S =
    buildConf("spark.databricks.unityCatalog.syncCommand.taskCreationTimeoutSeconds")
      .doc("Seconds the SYNC SCHEMA command waits for its tasks to be created.")
      .longConf
      .createWithDefault(600L)

  /**
   * A long in seconds. The default 600 is 10 minutes.
   */
  val UNITY_CATALOG_SYNC_COMMAND_TASK_TIMEOUT_S =
    buildConf("spark.databricks.unityCatalog.syncCommand.taskTimeoutSeconds")
      .doc("Seconds a SYNC task may run.")
      .longConf
      .createWithDefault(600L)

  /**
   * Off by default.
   */
  val UNITY_CATALOG_SYNC_DISABLE_SRC_TBL_WRITES =
    buildConf("spark.databricks.unityCatalog.syncCommand.disableSourceTableWrites")
      .doc("When true, SYNC marks the source table as not writable.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, so by default a table's existence is checked by fetching the table.
   */
  val UNITY_CATALOG_TABLE_EXISTS_ENDPOINT =
    buildConf("spark.databricks.unityCatalog.tableExistsEndpoint")
      .doc("Whether the catalog is asked whether a table exists through its table-exists " +
        "endpoint, rather than by fetching the table.")
      .booleanConf
      .createWithDefault(false)

  /**
   * On by default.
   */
  val UNITY_CATALOG_VALIDATE_DEPENDENCIES =
    buildConf("spark.databricks.unityCatalog.validateDependencies")
      .doc("When true, the dependencies of views are validated.")
      .booleanConf
      .createWithDefault(true)

  /** Adaptive query execution. */
  object AdaptiveExecution {
    /**
     * Off by default. The entries of AdaptiveExecution register only once this nested object is
     * first referenced.
     */
    val ADAPTIVE_BLOOM_FILTERS_TRACING =
      buildConf("spark.databricks.adaptive.bloomFilter.tracing.enabled")
        .doc("When true, decisions about adaptive Bloom filters are traced.")
        .booleanConf
        .createWithDefault(false)

    /**
     * An int. The default Int.MaxValue, 2147483647, bypasses nothing; a set value such as 1000
     * bypasses the filter for subqueries with more than 1000 keys.
     */
    val ADAPTIVE_BYPASS_DYNAMIC_PRUNING_THRESHOLD =
      buildConf("spark.databricks.adaptive.bypassDynamicPruning.threshold")
        .doc("Number of keys of a dynamic pruning subquery above which its filter is bypassed " +
          "and keeps every row; unbounded by default.")
        .intConf
        .createWithDefault(Int.MaxValue)

    /**
     * Off by default.
     */
    val ADAPTIVE_DYNAMIC_FILTER_PROPAGATION =
      buildConf("spark.databricks.adaptive.dynamicFilterPropagation.enabled")
        .doc("When true, dynamic filters are propagated under adaptive execution.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default. ClusterLoadMonitorListener runs adaptiveParallelism.querySubmitted under the
     * default session's conf, so a read of this entry there sees that session's value.
     */
    val ADAPTIVE_PARALLELISM_ENABLED =
      buildConf("spark.databricks.adaptive.parallelism.enabled")
        .doc("When true, the parallelism is chosen adaptively.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A byte size. The default "10g" reads as 10737418240 bytes.
     */
    val ADAPTIVE_RUNTIME_BLOOM_FILTER_APPLICATION_SIDE_THRESHOLD =
      buildConf("spark.databricks.adaptive.bloomFilter.applicationSideThreshold")
        .doc("Least scan size of the side a runtime Bloom filter applies to.")
        .bytesConf(ByteUnit.BYTE)
        .createWithDefaultString("10g")

    /**
     * A byte size. The default "10m" reads as 10485760 bytes, so a 20 MiB creation side is over
     * it.
     */
    val ADAPTIVE_RUNTIME_BLOOM_FILTER_CREATION_SIDE_THRESHOLD =
      buildConf("spark.databricks.adaptive.bloomFilter.creationSideThreshold")
        .doc("Largest size of the side a runtime Bloom filter is built from.")
        .bytesConf(ByteUnit.BYTE)
        .createWithDefaultString("10m")

    /**
     * A long. The default 67108864 is 2^26 bits, that is 8 MiB.
     */
    val ADAPTIVE_RUNTIME_BLOOM_FILTER_MAX_NUM_BITS =
      buildConf("spark.databricks.adaptive.bloomFilter.maxNumBits")
        .doc("Largest number of bits of a runtime Bloom filter.")
        .longConf
        .createWithDefault(67108864L)

    /**
     * Off by default. The size thresholds above bound it.
     */
    val ADAPTIVE_RUNTIME_FILTER_INJECTION =
      buildConf("spark.databricks.adaptive.bloomFilter.enabled")
        .doc("When true, runtime Bloom filters are injected under adaptive execution.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val ADAPTIVE_SHUFFLE_JOIN_BLOOM_FILTER =
      buildConf("spark.databricks.adaptive.bloomFilter.shuffleJoin.enabled")
        .doc("When true, runtime Bloom filters are injected into shuffle joins.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A double defaulting to 10.0, so a 1 GiB creation side needs an application side larger than
     * 10 GiB.
     */
    val ADAPTIVE_SHUFFLE_JOIN_BLOOM_FILTER_APPLICATION_SIDE_TO_CREATION_SIDE_SIZE_RATIO =
      buildConf("spark.databricks.adaptive.bloomFilter.shuffleJoin.sizeRatio")
        .doc("Ratio by which the application side must exceed the creation side.")
        .doubleConf
        .createWithDefault(10.0)

    /**
     * A double defaulting to 0.5, so a selectivity of 0.3 counts as selective.
     */
    val ADAPTIVE_SHUFFLE_JOIN_BLOOM_FILTER_SELECTIVITY_THRESHOLD =
      buildConf("spark.databricks.adaptive.bloomFilter.shuffleJoin.selectivityThreshold")
        .doc("Selectivity below which the creation side counts as selective.")
        .doubleConf
        .createWithDefault(0.5)

    /**
     * A testing switch, off by default. AQE_TEST_STAGE_DELAY_MILLIS below bounds the delay.
     */
    val AQE_TEST_FORCE_STAGE_DELAY =
      buildConf("spark.databricks.adaptive.test.forceStageDelay")
        .doc("Testing: delay query stages.")
        .booleanConf
        .createWithDefault(false)

    /**
     * An int in milliseconds defaulting to 100.
     */
    val AQE_TEST_STAGE_DELAY_MILLIS =
      buildConf("spark.databricks.adaptive.test.stageDelayMillis")
        .doc("Testing: largest delay in milliseconds of a query stage.")
        .intConf
        .createWithDefault(100)

    /**
     * A double defaulting to 1.0.
     */
    val AUTO_OPTIMIZE_SHUFFLE_AGGREGATE_RATIO =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.aggregateRatio")
        .doc("Estimated ratio of output to input of aggregates.")
        .doubleConf
        .createWithDefault(1.0)

    /**
     * A double defaulting to 1.0.
     */
    val AUTO_OPTIMIZE_SHUFFLE_AGGREGATE_SPILL_FACTOR =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.aggregateSpillFactor")
        .doc("Spill factor of aggregates.")
        .doubleConf
        .createWithDefault(1.0)

    /**
     * Off by default. The factor and partition bound entries around it feed the estimate.
     */
    val AUTO_OPTIMIZE_SHUFFLE_ENABLED =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.enabled")
        .doc("When true, shuffle partition counts are chosen from estimated sizes.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A double defaulting to 0.1, that is 10%.
     */
    val AUTO_OPTIMIZE_SHUFFLE_EQUALITY_FILTER_SELECTIVITY =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.equalityFilterSelectivity")
        .doc("Estimated selectivity of equality filters.")
        .doubleConf
        .createWithDefault(0.1)

    /**
     * A double defaulting to 1.0.
     */
    val AUTO_OPTIMIZE_SHUFFLE_EXCHANGE_SPILL_FACTOR =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.exchangeSpillFactor")
        .doc("Spill factor of exchanges.")
        .doubleConf
        .createWithDefault(1.0)

    /**
     * A double defaulting to 0.5, that is 50%.
     */
    val AUTO_OPTIMIZE_SHUFFLE_FILTER_SELECTIVITY =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.filterSelectivity")
        .doc("Estimated selectivity of filters.")
        .doubleConf
        .createWithDefault(0.5)

    /**
     * A double defaulting to 1.0.
     */
    val AUTO_OPTIMIZE_SHUFFLE_JOIN_FACTOR =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.joinFactor")
        .doc("Estimated ratio of output to input of joins.")
        .doubleConf
        .createWithDefault(1.0)

    /**
     * A double defaulting to 1.0.
     */
    val AUTO_OPTIMIZE_SHUFFLE_JOIN_SPILL_FACTOR =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.joinSpillFactor")
        .doc("Spill factor of joins.")
        .doubleConf
        .createWithDefault(1.0)

    /**
     * An int defaulting to 20000 partitions.
     */
    val AUTO_OPTIMIZE_SHUFFLE_MAX_PARTITION_NUMBER =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.maxPartitionNumber")
        .doc("Largest shuffle partition count chosen.")
        .intConf
        .createWithDefault(20000)

    /**
     * A double defaulting to 0.01, that is 1%.
     */
    val AUTO_OPTIMIZE_SHUFFLE_MIN_FILTER_RATIO =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.minFilterRatio")
        .doc("Least estimated ratio of a chain of filters.")
        .doubleConf
        .createWithDefault(0.01)

    /**
     * An optional int. None uses the default parallelism, and a set value reads as Some(n).
     */
    val AUTO_OPTIMIZE_SHUFFLE_MIN_PARTITION_NUMBER =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.minPartitionNumber")
        .doc("Least shuffle partition count chosen; unset uses the default parallelism.")
        .intConf
        .createOptional

    /**
     * A byte size. The default "128m" reads as 134217728 bytes.
     */
    val AUTO_OPTIMIZE_SHUFFLE_PRESHUFFLE_PARTITION_SIZE =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.preshufflePartitionSize")
        .doc("Target size of a shuffle partition.")
        .bytesConf(ByteUnit.BYTE)
        .createWithDefaultString("128m")

    /**
     * Off by default.
     */
    val AUTO_OPTIMIZE_SHUFFLE_USE_FILE_SIZE =
      buildConf("spark.databricks.adaptive.autoOptimizeShuffle.useFileSize")
        .doc("When true, sizes are estimated from file sizes.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A time in milliseconds. The default "10s" reads as 10000.
     */
    val CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_DURATION_THRESHOLD =
      buildConf("spark.databricks.adaptive.cancelShuffleStageInBroadcastJoin.durationThreshold")
        .doc("Longest run time of a shuffle stage that may be cancelled for a broadcast join.")
        .timeConf(TimeUnit.MILLISECONDS)
        .createWithDefaultString("10s")

    /**
     * Off by default. The duration and progress thresholds around it limit which stages may be
     * cancelled.
     */
    val CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_ENABLED =
      buildConf("spark.databricks.adaptive.cancelShuffleStageInBroadcastJoin.enabled")
        .doc("When true, shuffle stages made useless by a broadcast join are cancelled.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A double defaulting to 0.5, so a stage that is 60% done is over the limit.
     */
    val CANCEL_SHUFFLE_STAGE_IN_BROADCAST_JOIN_PROGRESS_THRESHOLD =
      buildConf("spark.databricks.adaptive.cancelShuffleStageInBroadcastJoin.progressThreshold")
        .doc("Largest completion ratio of a shuffle stage that may be cancelled for a broadcast " +
          "join.")
        .doubleConf
        .createWithDefault(0.5)

    /**
     * Off by default.
     */
    val CANCEL_STAGES_TO_PUSH_DOWN_BLOOM_FILTERS =
      buildConf("spark.databricks.adaptive.bloomFilter.cancelStages.enabled")
        .doc("When true, stages are cancelled so that Bloom filters can be pushed into them.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A time in milliseconds. The default "10s" reads as 10000.
     */
    val CANCEL_STAGE_FOR_ADAPTIVE_RUNTIME_FILTER_INJECTION_DURATION_THRESHOLD =
      buildConf("spark.databricks.adaptive.bloomFilter.cancelStage.durationThreshold")
        .doc("Longest run time of a stage cancelled for a runtime filter.")
        .timeConf(TimeUnit.MILLISECONDS)
        .createWithDefaultString("10s")

    /**
     * A double defaulting to 0.5.
     */
    val CANCEL_STAGE_FOR_ADAPTIVE_RUNTIME_FILTER_INJECTION_PROGRESS_THRESHOLD =
      buildConf("spark.databricks.adaptive.bloomFilter.cancelStage.progressThreshold")
        .doc("Largest completion ratio of a stage cancelled for a runtime filter.")
        .doubleConf
        .createWithDefault(0.5)

    /**
     * Off by default.
     */
    val REUSE_FILE_LISTING_IN_STAGE_CANCELLATION =
      buildConf("spark.databricks.adaptive.reuseFileListingInStageCancellation.enabled")
        .doc("When true, the file listings of cancelled stages are reused.")
        .booleanConf
        .createWithDefault(false)
  }

  /** Event log configurations. */
  object EventLog

  /** Materialized views. */
  object MaterializedViews {
    /**
     * Off by default. This entry registers only once MaterializedViews is first referenced.
     */
    val ALTER_MATERIALIZED_VIEW_PROPERTIES =
      buildConf("spark.databricks.materializedViews.alterProperties.enabled")
        .doc("When true, the properties of materialized views may be altered.")
        .booleanConf
        .createWithDefault(false)
  }

  /** Machine learning configurations. */
  object ML

  /** Optimizer rules. */
  object Optimizer {
    /**
     * Off by default. The entries of Optimizer register only once that nested object is first
     * referenced.
     */
    val AGGREGATE_PUSHDOWN_ENABLED =
      buildConf("spark.databricks.optimizer.aggregatePushdown.enabled")
        .doc("When true, partial aggregates are pushed below inner joins.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A long defaulting to 10 files.
     */
    val DELTA_TABLE_FILES_THRESHOLD =
      buildConf("spark.databricks.optimizer.deltaTableFilesThreshold")
        .doc("Least number of files of a table for dynamic file pruning.")
        .longConf
        .createWithDefault(10L)

    /**
     * A byte size. The default "10g" reads as 10737418240 bytes.
     */
    val DELTA_TABLE_SIZE_THRESHOLD =
      buildConf("spark.databricks.optimizer.deltaTableSizeThreshold")
        .doc("Least size of a table for dynamic file pruning.")
        .bytesConf(ByteUnit.BYTE)
        .createWithDefaultString("10g")

    /**
     * Off by default. The file count and size thresholds above gate it.
     */
    val DYNAMIC_FILE_PRUNING =
      buildConf("spark.databricks.optimizer.dynamicFilePruning")
        .doc("When true, files are pruned by the join keys of the other side.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val DYNAMIC_FILTER_PROPAGATION =
      buildConf("spark.databricks.optimizer.dynamicFilterPropagation.enabled")
        .doc("When true, dynamic filters are propagated through joins.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val DYNAMIC_PARTITION_PRUNING_REUSE_SUBQUERY_DUPLICATE =
      buildConf("spark.databricks.optimizer.dynamicPartitionPruning.reuseSubqueryDuplicate")
        .doc("When true, duplicate dynamic pruning subqueries reuse one broadcast.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val ENSURE_REQUIREMENTS_DP_ENABLED =
      buildConf("spark.databricks.optimizer.ensureRequirementsDP.enabled")
        .doc("When true, exchanges are placed by dynamic programming.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default. The threshold entry below caps how many conditions are closed.
     */
    val GENERATE_PREDICATES_THROUGH_TRANSIITVE_CLOSURE =
      buildConf("spark.databricks.optimizer.generatePredicatesThroughTransitiveClosure.enabled")
        .doc("When true, equality predicates are inferred through their transitive closure.")
        .booleanConf
        .createWithDefault(false)

    /**
     * An int defaulting to 10 conditions.
     */
    val GENERATE_PREDICATES_THROUGH_TRANSITIVE_CLOSURE_THRESHOLD =
      buildConf("spark.databricks.optimizer.generatePredicatesThroughTransitiveClosure.threshold")
        .doc("Largest number of conditions closed transitively.")
        .intConf
        .createWithDefault(10)

    /**
     * Off by default.
     */
    val PARQUET_NESTED_SCHEMA_PRUNING =
      buildConf("spark.databricks.optimizer.parquetNestedSchemaPruning.enabled")
        .doc("When true, nested Parquet columns are pruned where Spark does not.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val PROPAGATE_PHYSICAL_TRAITS_THROUGH_ALIAS_FOR_AGGREGATE =
      buildConf("spark.databricks.optimizer.propagatePhysicalTraitsThroughAlias.aggregate")
        .doc("When true, partitioning and ordering are propagated through aliases of aggregates.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val PROPAGATE_PHYSICAL_TRAITS_THROUGH_ALIAS_FOR_PROJECT =
      buildConf("spark.databricks.optimizer.propagatePhysicalTraitsThroughAlias.project")
        .doc("When true, partitioning and ordering are propagated through aliases of projections.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val PROPAGATE_STATS_THROUGH_ALIAS_FOR_AGGREGATE =
      buildConf("spark.databricks.optimizer.propagateStatsThroughAlias.aggregate")
        .doc("When true, column statistics are propagated through aliases of aggregates.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default. The maxLimit entry below caps the ranks rewritten.
     */
    val RANK_FILTER_EARLY_STOP_ENABLED =
      buildConf("spark.databricks.optimizer.rankFilterEarlyStop.enabled")
        .doc("When true, windows stop early under rank filters.")
        .booleanConf
        .createWithDefault(false)

    /**
     * An int defaulting to 1000.
     */
    val RANK_FILTER_EARLY_STOP_MAX_LIMIT =
      buildConf("spark.databricks.optimizer.rankFilterEarlyStop.maxLimit")
        .doc("Largest rank limit rewritten.")
        .intConf
        .createWithDefault(1000)

    /**
     * Off by default.
     */
    val REUSE_EXCHANGE_AND_SUBQUERY =
      buildConf("spark.databricks.optimizer.reuseExchangeAndSubquery.enabled")
        .doc("When true, exchanges and subqueries are reused in one pass.")
        .booleanConf
        .createWithDefault(false)

    /** The OptimizeLimit rule. */
    object OptimizeLimit {
      /**
       * Off by default. OptimizeLimit is initialized separately from Optimizer, so its entries
       * register only when OptimizeLimit itself is referenced.
       */
      val ENABLED =
        buildConf("spark.databricks.optimizer.optimizeLimit.enabled")
          .doc("When true, limits over partitioned tables read only the partitions they need.")
          .booleanConf
          .createWithDefault(false)

      /**
       * A double defaulting to 0.5.
       */
      val FILTER_SELECTIVITY_THRESHOLD =
        buildConf("spark.databricks.optimizer.optimizeLimit.filterSelectivityThreshold")
          .doc("Least filter selectivity for which the limit is optimized.")
          .doubleConf
          .createWithDefault(0.5)

      /**
       * An int defaulting to 1000, so a LIMIT 1001 is over it.
       */
      val MAX_LIMIT =
        buildConf("spark.databricks.optimizer.optimizeLimit.maxLimit")
          .doc("Largest limit optimized.")
          .intConf
          .createWithDefault(1000)

      /**
       * An int defaulting to 10 partitions.
       */
      val PARTITIONS_TO_FETCH =
        buildConf("spark.databricks.optimizer.optimizeLimit.partitionsToFetch")
          .doc("Number of partitions read first.")
          .intConf
          .createWithDefault(10)

      /**
       * Off by default.
       */
      val SHOULD_RECORD_MISSED_OPPORTUNITY_WHEN_DISABLED =
        buildConf("spark.databricks.optimizer.optimizeLimit.recordMissedOpportunity")
          .doc("When true, limits that could have been optimized are recorded while the rule is " +
            "off.")
          .booleanConf
          .createWithDefault(false)

      /**
       * Off by default.
       */
      val SUPPORT_AGGREGATE =
        buildConf("spark.databricks.optimizer.optimizeLimit.supportAggregate")
          .doc("When true, limits over aggregates are optimized.")
          .booleanConf
          .createWithDefault(false)

      /**
       * Off by default.
       */
      val SUPPORT_FILTER =
        buildConf("spark.databricks.optimizer.optimizeLimit.supportFilter")
          .doc("When true, limits over filters are optimized.")
          .booleanConf
          .createWithDefault(false)

      /**
       * Off by default.
       */
      val SUPPORT_SUBQUERY =
        buildConf("spark.databricks.optimizer.optimizeLimit.supportSubquery")
          .doc("When true, limits in subqueries are optimized.")
          .booleanConf
          .createWithDefault(false)

      /**
       * Off by default.
       */
      val SUPPORT_TRANSFORM =
        buildConf("spark.databricks.optimizer.optimizeLimit.supportTransform")
          .doc("When true, every limit in the plan is tried.")
          .booleanConf
          .createWithDefault(false)
    }
  }

  /** Redshift connector configurations. */
  object Redshift

  /** Removable sliding window configurations. */
  object RemovableSlidingWindow

  /** The Spark advisor and its advice. */
  object SparkAdvisor {
    /**
     * Off by default.
     */
    val ACCELERATED_WITH_PHOTON_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.acceleratedWithPhoton.enabled")
        .doc("When true, advice on running with Photon is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val ENABLED =
      buildConf("spark.databricks.advisor.enabled")
        .doc("When true, the advisor gives advice.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default. The file size and count thresholds below gate it.
     */
    val OPTIMIZE_TABLE_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.optimizeTable.enabled")
        .doc("When true, advice to optimize tables is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A byte size. The default "32m" reads as 33554432 bytes, so a 20 MiB file counts as small.
     */
    val OPTIMIZE_TABLE_ADVICE_FILE_SIZE_THRESHOLD =
      buildConf("spark.databricks.advisor.optimizeTable.fileSizeThreshold")
        .doc("Size below which a file is small.")
        .bytesConf(ByteUnit.BYTE)
        .createWithDefaultString("32m")

    /**
     * A long defaulting to 100 small files.
     */
    val OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD =
      buildConf("spark.databricks.advisor.optimizeTable.numberOfSmallFilesThreshold")
        .doc("Number of small files from which advice to optimize is given.")
        .longConf
        .createWithDefault(100L)

    /**
     * Off by default.
     */
    val PANDAS_ON_SPARK_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.pandasOnSpark.enabled")
        .doc("When true, pandas API on Spark advice is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val PARQUET_CONFIG_NOT_SUPPORTED_BY_NATIVE_WRITER_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.parquetConfigNotSupportedByNativeWriter.enabled")
        .doc("When true, advice on Parquet options the native writer ignores is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default.
     */
    val RANDOM_SPLIT_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.randomSplit.enabled")
        .doc("When true, advice on randomSplit is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Off by default. The row count and ratio thresholds below gate it.
     */
    val RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.rangeJoinGeneratorExplosion.enabled")
        .doc("When true, advice on exploding range joins is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A long defaulting to 1000000 output rows.
     */
    val RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_NUM_OUTPUT_ROWS =
      buildConf("spark.databricks.advisor.rangeJoinGeneratorExplosion.numOutputRows")
        .doc("Least number of output rows for range join advice.")
        .longConf
        .createWithDefault(1000000L)

    /**
     * A double defaulting to 100.0, so 2000 output rows from 10 input rows, a ratio of 200, is
     * over it.
     */
    val RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_THRESHOLD =
      buildConf("spark.databricks.advisor.rangeJoinGeneratorExplosion.threshold")
        .doc("Least ratio of output to input rows for range join advice.")
        .doubleConf
        .createWithDefault(100.0)

    /**
     * A byte size. The default "10g" reads as 10737418240 bytes.
     */
    val USE_DBIO_CACHE_ADVICE_DATA_READ_THRESHOLD =
      buildConf("spark.databricks.advisor.useCache.dataReadThreshold")
        .doc("Least data read for cache advice.")
        .bytesConf(ByteUnit.BYTE)
        .createWithDefaultString("10g")

    /**
     * Off by default.
     */
    val USE_DBIO_CACHE_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.useCache.enabled")
        .doc("When true, advice to turn on the disk cache is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A double defaulting to 0.5, that is 50% of reads repeated.
     */
    val USE_DBIO_CACHE_ADVICE_REPEATED_READS_THRESHOLD =
      buildConf("spark.databricks.advisor.useCache.repeatedReadsThreshold")
        .doc("Least share of repeated reads for cache advice.")
        .doubleConf
        .createWithDefault(0.5)

    /**
     * Off by default.
     */
    val USE_DELTA_INSTEAD_OF_HIVE_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.useDeltaInsteadOfHive.enabled")
        .doc("When true, advice to use Delta instead of Hive tables is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A long in seconds defaulting to 10.
     */
    val USE_DELTA_INSTEAD_OF_HIVE_ADVICE_WAIT_THRESHOLD =
      buildConf("spark.databricks.advisor.useDeltaInsteadOfHive.waitThreshold")
        .doc("Seconds of metadata operations from which Delta advice is given.")
        .longConf
        .createWithDefault(10L)

    /**
     * Off by default.
     */
    val USE_ZORDER_ADVICE_ENABLED =
      buildConf("spark.databricks.advisor.useZOrder.enabled")
        .doc("When true, advice to Z-order tables is given.")
        .booleanConf
        .createWithDefault(false)

    /**
     * A double defaulting to 0.5, that is 50% of files read.
     */
    val USE_ZORDER_ADVICE_RATIO_THRESHOLD =
      buildConf("spark.databricks.advisor.useZOrder.ratioThreshold")
        .doc("Share of files read from which Z-order advice is given.")
        .doubleConf
        .createWithDefault(0.5)

    /**
     * A long in GiB defaulting to 1.
     */
    val USE_ZORDER_ADVICE_SIZE_THRESHOLD =
      buildConf("spark.databricks.advisor.useZOrder.sizeThreshold")
        .doc("Least table size in GiB for Z-order advice.")
        .longConf
        .createWithDefault(1L)
  }

  /** SparkR configurations. */
  object SparkR

  /** SQL DW connector configurations. */
  object SQLDW

  /** The query watchdog. */
  object Watchdog {
    /**
     * Off by default.
     */
    val ENABLED =
      buildConf("spark.databricks.queryWatchdog.enabled")
        .doc("When true, the query watchdog cancels runaway queries.")
        .booleanConf
        .createWithDefault(false)

    /**
     * An optional int. None means no limit, and a set value reads as Some(n).
     */
    val MAX_PLAN_SIZE =
      buildConf("spark.databricks.queryWatchdog.maxPlanSize")
        .doc("Most nodes, subqueries included, that an analyzed plan may have while the query " +
          "watchdog is on; unset for no limit.")
        .intConf
        .createOptional
  }
}
