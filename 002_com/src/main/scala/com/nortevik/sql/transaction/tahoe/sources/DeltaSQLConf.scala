/*
 * Declares the session and static SQL configuration entries of the table format, each under the
 * key prefix spark.databricks.delta. Every entry is built through SQLConf's builders, which
 * register it in SQLConf's registry when DeltaSQLConf is first touched, since a Scala object is
 * initialised lazily; a second entry with a key already registered makes that registration fail.
 * Reading an entry yields its default when the key is unset, or None for entries made with
 * createOptional, so readers can tell unset from any explicit value. The entries are grouped by
 * the feature whose behaviour they switch or size.
 */
package com.nortevik.sql.transaction.tahoe.sources

import org.apache.spark.sql.internal.SQLConf

/**
 * SQL configurations of the table format. Session confs are built with `SQLConf.buildConf`; the
 * deletion vector cache confs, read from the SparkConf when the caches start, are static.
 */
object DeltaSQLConf {

  /**
   * Prepends the shared prefix, so buildConf("stats.collect") yields the key
   * spark.databricks.delta.stats.collect; entries built this way are session confs that SET may
   * change while the session runs.
   */
  private def buildConf(key: String) = SQLConf.buildConf(s"spark.databricks.delta.$key")

  /**
   * Same prefix as buildConf, but SQLConf.buildStaticConf marks the entry static: SET cannot
   * change it inside a running session, so its value is the one in the SparkConf when the session
   * started.
   */
  private def buildStaticConf(key: String) =
    SQLConf.buildStaticConf(s"spark.databricks.delta.$key")

  /** The rows a REORG ... APPLY (PURGE) rewrites, by `DELTA_REORG_PURGE_MODE`. */
  object PurgeMode extends Enumeration {
    /** Files with deletion vectors. */
    val ROWS = Value("ROWS")
    /** Files that still hold dropped columns. */
    val COLUMNS = Value("COLUMNS")
    /** Both. */
    val ALL = Value("ALL")
  }

  // Statistics collection

  val DELTA_COLLECT_STATS =
    // A booleanConf takes only true or false, in any letter case; any other string is rejected
    // when the conf is set or read.
    buildConf("stats.collect")
      .doc("Whether statistics are collected for the files a write adds.")
      .booleanConf
      .createWithDefault(true)

  /**
   * An intConf rejects strings that aren't integers. If files fill batches of this size in turn,
   * 120000 files make three batches: 50000, 50000 and 20000.
   */
  val DELTA_IMPORT_BATCH_SIZE_STATS_COLLECTION =
    buildConf("import.batchSize.statsCollection")
      .doc("The number of files whose statistics are computed in one batch.")
      .intConf
      .createWithDefault(50000)

  /**
   * Off by default, so CLONE keeps its other collector unless this is set to true.
   */
  val DELTA_USE_OPTIMIZED_STATS_COLLECTION =
    buildConf("stats.collect.optimized")
      .doc("Whether CLONE collects missing statistics with the optimized collector.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_SAMPLE_ESTIMATOR_ENABLED =
    buildConf("sampling.estimator.enabled")
      .doc("Whether plan statistics are estimated from the table's samples.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_SAMPLE_SIZE =
    buildConf("sampling.sampleSize")
      .doc("The number of rows a written sample holds.")
      .intConf
      .createWithDefault(1000)

  val DELTA_USE_CATALOG_SCHEMA_IN_THRIFT =
    buildConf("thrift.useCatalogSchema")
      .doc("Whether Thrift clients are shown the catalog's schema of a table instead of the " +
        "schema in its log.")
      .booleanConf
      .createWithDefault(false)

  /**
   * 100L * 1024 * 1024 is 104857600, or 100 MiB; the L suffix makes the arithmetic Long, which
   * longConf needs for its default.
   */
  val DELTA_SMALLTABLE_CACHE_SIZE =
    buildConf("smallTableCache.size")
      .doc("The total weight of the entries the small table cache holds.")
      .longConf
      .createWithDefault(100L * 1024 * 1024)

  /**
   * With createOptional the value is Option[Int]: None when unset, which is what lets the cache
   * keep its own default rather than a number forced here.
   */
  val DELTA_SMALLTABLE_CACHE_CONCURRENCY_LEVEL =
    buildConf("smallTableCache.concurrencyLevel")
      .doc("The concurrency level of the small table cache. Unset keeps the cache's own default.")
      .intConf
      .createOptional

  // Scans

  val PREPARE_DELTA_SCAN_THREAD_POOL_SIZE =
    // Paired with PARALLEL_PREPARE_DELTA_SCAN_ENABLED below, which defaults to false, so by their
    // docs these 8 threads only matter once parallel preparation is switched on.
    buildConf("prepareDeltaScan.threadPoolSize")
      .doc("The number of threads that prepare scans in parallel.")
      .intConf
      .createWithDefault(8)

  val PARALLEL_PREPARE_DELTA_SCAN_ENABLED =
    buildConf("prepareDeltaScan.parallel.enabled")
      .doc("Whether the scans of one query are prepared in parallel.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, so OPTIMIZE reads go through the disk cache on a miss unless this is enabled.
   */
  val DELTA_OPTIMIZE_BYPASS_DELTA_CACHE_ON_MISS =
    buildConf("optimize.bypassDeltaCacheOnMiss")
      .doc("Whether OPTIMIZE reads bypass the disk cache on a miss.")
      .booleanConf
      .createWithDefault(false)

  // Snapshot hints and checkpoints

  val SNAPSHOT_HINT_ENABLED =
    buildConf("snapshotHint.enabled")
      .doc("Whether snapshot hints are passed to the log store.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Read only as a widening of SNAPSHOT_HINT_ENABLED by its doc; both default to false.
   */
  val SNAPSHOT_HINT_SUPPORT_UC_EXTERNAL_TABLES =
    buildConf("snapshotHint.supportUCExternalTables")
      .doc("Whether snapshot hints also apply to external Unity Catalog tables.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The default is the largest Long, 9223372036854775807, so no checkpoint length can be above it
   * and, unless lowered, no checkpoint is left out of the hint for its size.
   */
  val SNAPSHOT_HINT_WRITE_LENGTH_THRESHOLD =
    buildConf("snapshotHint.writeLengthThreshold")
      .doc("Checkpoints longer than this, in bytes, are not written into the snapshot hint.")
      .longConf
      .createWithDefault(Long.MaxValue)

  /**
   * An optional boolean: None when unset, so a reader can tell an unset value from an explicit
   * false and fall back on its own default.
   */
  val DELTA_ASYNC_CHECKPOINT_ENABLED =
    buildConf("checkpoint.async.enabled")
      .doc("Whether checkpoints are written on a background thread.")
      .booleanConf
      .createOptional

  /**
   * An intConf with default 10; by its doc it takes the place of the table's default interval only
   * on S3.
   */
  val DELTA_CHECKPOINT_INTERVAL_OVERRIDE =
    buildConf("checkpointInterval.override")
      .doc("The checkpoint interval used on S3 instead of the table's default.")
      .intConf
      .createWithDefault(10)

  /**
   * 5000000L is a Long literal because longConf's default must be a Long. If parts fill to this
   * many actions in turn, 12000000 actions make three parts, the last holding 2000000.
   */
  val DELTA_CHECKPOINT_PART_SIZE =
    buildConf("checkpoint.partSize")
      .doc("The number of actions one checkpoint part holds.")
      .longConf
      .createWithDefault(5000000L)

  /**
   * Only JSON longer than the bound is dropped: a schema JSON of length 20001 is not kept, one of
   * exactly 20000 is.
   */
  val CHECKPOINT_SCHEMA_WRITE_THRESHOLD_LENGTH =
    buildConf("checkpoint.checkpointSchemaWriteThresholdLength")
      .doc("Checkpoint schemas whose JSON is longer than this are not kept in _last_checkpoint.")
      .intConf
      .createWithDefault(20000)

  val DELTA_DISABLE_CHECKPOINT_RETRIES =
    buildConf("checkpoint.disableRetries")
      .doc("Whether the checkpoint write tasks of tables with snapshot hints are not retried.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Off by default, so a commit reloads the snapshot from the log; the two verify entries below
   * only matter when this is on.
   */
  val INCREMENTAL_COMMIT_ENABLED =
    buildConf("incrementalCommit.enabled")
      .doc("Whether a commit updates the snapshot from its own actions instead of the log.")
      .booleanConf
      .createWithDefault(false)

  val INCREMENTAL_COMMIT_VERIFY =
    buildConf("incrementalCommit.verify")
      .doc("Whether each incremental commit is verified against a full snapshot update.")
      .booleanConf
      .createWithDefault(false)

  /**
   * The test variant defaults to true while INCREMENTAL_COMMIT_VERIFY defaults to false, so by
   * their docs tests verify every incremental commit while other runs verify none unless asked.
   */
  val INCREMENTAL_COMMIT_FORCE_VERIFY_IN_TESTS =
    buildConf("incrementalCommit.forceVerifyInTests")
      .doc("Whether tests verify each incremental commit against a full snapshot update.")
      .booleanConf
      .createWithDefault(true)

  // Writes

  val DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER =
    buildConf("write.preserveSourceFileOrder")
      .doc("Whether writes keep the order of the source files.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER_PARQUET =
    buildConf("write.preserveSourceFileOrder.parquet")
      .doc("Whether writes from Parquet sources keep the order of the source files.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Optional long: None leaves the target size to the table property, while any set value takes
   * precedence over that property.
   */
  val DELTA_TARGET_FILE_SIZE =
    buildConf("targetFileSize")
      .doc("A fixed target file size in bytes, before the table property of the same meaning.")
      .longConf
      .createOptional

  val DELTA_OPTIMIZE_WRITE_ENABLED =
    buildConf("optimizeWrite.enabled")
      .doc("Whether writes are repartitioned into bins of the optimized write bin size.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Counted in MiB, unlike the byte sizes around it: 128 stands for 128 * 1024 * 1024 = 134217728
   * bytes.
   */
  val DELTA_OPTIMIZE_WRITE_BIN_SIZE =
    buildConf("optimizeWrite.binSize")
      .doc("The bin size of optimized writes, in MiB.")
      .longConf
      .createWithDefault(128L)

  val DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS =
    buildConf("optimizeWrite.numShuffleBlocks")
      .doc("The target number of shuffle blocks of an optimized write.")
      .intConf
      .createWithDefault(5000)

  /**
   * Caps the shuffle partitions even when the block target of 5000 above would call for more.
   */
  val DELTA_OPTIMIZE_WRITE_MAX_SHUFFLE_PARTITIONS =
    buildConf("optimizeWrite.maxShufflePartitions")
      .doc("The most shuffle partitions an optimized write uses.")
      .intConf
      .createWithDefault(2000)

  /**
   * 0 by default, so no dummy files are written until a positive count is set.
   */
  val DUMMY_FILE_MANAGER_NUM_OF_FILES =
    buildConf("dummyFileManager.numOfFiles")
      .doc("The number of dummy files the dummy file manager writes on AWS. 0 writes none.")
      .intConf
      .createWithDefault(0)

  val DUMMY_FILE_MANAGER_PREFIX =
    buildConf("dummyFileManager.prefix")
      .doc("The name prefix of the dummy files; a leading dot keeps them hidden from listings.")
      .stringConf
      .createWithDefault(".dummy-")

  val DELTA_COPY_INTO_REWRITE_SOURCE_PATH =
    buildConf("copyInto.rewriteSourcePath")
      .doc("Whether COPY INTO wraps its source paths in the fixed credentials file system.")
      .booleanConf
      .createWithDefault(false)

  /**
   * A free string with no value check on this entry; RocksDB's CompactionStyle enum names its
   * constants LEVEL, UNIVERSAL, FIFO and NONE, and the default LEVEL is one of them.
   */
  val DELTA_COPY_INTO_COMPACTION_STYLE =
    buildConf("copyInto.rocksdb.compactionStyle")
      .doc("The RocksDB CompactionStyle constant of the COPY INTO file store.")
      .stringConf
      .createWithDefault("LEVEL")

  val DELTA_CLONE_CHECK_WRITE_ENABLED =
    buildConf("clone.checkWrite.enabled")
      .doc("Whether CLONE checks that it may write to the target before it copies.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Off by default, so CLONE copies files without computing the statistics they lack.
   */
  val DELTA_CLONE_COLLECT_STATS =
    buildConf("clone.collectStats")
      .doc("Whether CLONE collects the statistics its source files lack.")
      .booleanConf
      .createWithDefault(false)

  // File size tuning

  val DELTA_AUTO_TUNE_FILE_SIZES =
    // Off by default, so the min, max and numFiles entries below take effect only once this is
    // enabled.
    buildConf("tuneFileSizesForTableSize")
      .doc("Whether the target file size is tuned by the size of the table.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_TUNE_FILE_SIZES_NUM_FILES =
    buildConf("tuneFileSizesForTableSize.numFiles")
      .doc("The number of files a table tuned by its size aims at.")
      .longConf
      .createWithDefault(100L)

  val DELTA_AUTO_TUNE_FILE_SIZES_MAX_SIZE =
    // 1024L * 1024 * 1024 is 1073741824 bytes, 1 GiB; with the 256 MiB min below, tuned targets
    // lie between 268435456 and 1073741824 bytes.
    buildConf("tuneFileSizesForTableSize.maxFileSize")
      .doc("The largest target file size, in bytes, of tuning by table size.")
      .longConf
      .createWithDefault(1024L * 1024 * 1024)

  val DELTA_AUTO_TUNE_FILE_SIZES_MIN_SIZE =
    buildConf("tuneFileSizesForTableSize.minFileSize")
      .doc("The smallest target file size, in bytes, of tuning by table size.")
      .longConf
      .createWithDefault(256L * 1024 * 1024)

  val DELTA_AUTO_TUNE_FILE_SIZES_BIN_SIZE_MULTIPLIER =
    // With a tuned target file size of 256 MiB and the default multiplier 2, the optimized write
    // bin size comes to 512 MiB.
    buildConf("tuneFileSizes.binSizeMultiplier")
      .doc("The optimized write bin size as a multiple of the tuned target file size.")
      .intConf
      .createWithDefault(2)

  val DELTA_TUNE_FOR_REWRITES =
    // Kept optional so the fallback order in the doc works: an explicit true or false here
    // decides, while None passes the choice on to the table property and then to auto detection.
    buildConf("tuneFileSizesForRewrites")
      .doc("Whether file sizes are tuned for rewrite-heavy tables. Unset leaves it to the table " +
        "property and then to auto detection.")
      .booleanConf
      .createOptional

  val DELTA_TUNE_FOR_REWRITES_FILE_SIZE =
    buildConf("tuneFileSizesForRewrites.targetFileSize")
      .doc("The target file size, in bytes, of tables tuned for rewrites.")
      .longConf
      .createWithDefault(256L * 1024 * 1024)

  val DELTA_TUNE_FOR_REWRITES_AUTO_DETECT =
    buildConf("tuneFileSizesForRewrites.autoDetect")
      .doc("Whether rewrite-heavy tables are detected from their history.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_HISTORY_SIZE =
    buildConf("tuneFileSizesForRewrites.autoDetect.historySize")
      .doc("The number of data-changing versions the auto detection looks at.")
      .intConf
      .createWithDefault(10)

  val DELTA_TUNE_FOR_REWRITES_AUTO_DETECT_REWRITE_FRACTION =
    // With the default history of 10 data-changing versions, 0.8 needs at least 8 rewrites among
    // them; 7 of 10, a share of 0.7, falls short.
    buildConf("tuneFileSizesForRewrites.autoDetect.rewriteFraction")
      .doc("The least share of rewrites among those versions for a rewrite-heavy table.")
      .doubleConf
      .createWithDefault(0.8)

  // OPTIMIZE

  val DELTA_OPTIMIZE_MAX_FILE_SIZE =
    // Byte sizes here are plain longConf values, so they must be bare numbers such as 1073741824;
    // a suffixed form like 1g does not parse as a Long.
    buildConf("optimize.maxFileSize")
      .doc("The target size, in bytes, of the files OPTIMIZE writes.")
      .longConf
      .createWithDefault(1024L * 1024 * 1024)

  val DELTA_OPTIMIZE_MIN_FILE_SIZE =
    // Defaults to the same 1 GiB as optimize.maxFileSize above.
    buildConf("optimize.minFileSize")
      .doc("Files smaller than this, in bytes, are compacted by OPTIMIZE.")
      .longConf
      .createWithDefault(1024L * 1024 * 1024)

  val DELTA_OPTIMIZE_MAX_RECORDS_PER_FILE =
    buildConf("optimize.maxRecordsPerFile")
      .doc("The most records OPTIMIZE writes into one file.")
      .longConf
      .createWithDefault(Long.MaxValue)

  val DELTA_OPTIMIZE_MAX_DELETED_ROWS_RATIO =
    // A ratio, not a percent: a file of 1000 rows with 60 deleted (0.06) is rewritten, while one
    // with 50 deleted (exactly 0.05) is not, as only ratios above the bound count.
    buildConf("optimize.maxDeletedRowsRatio")
      .doc("Files whose share of deleted rows is above this are rewritten by OPTIMIZE.")
      .doubleConf
      .createWithDefault(0.05)

  val DELTA_OPTIMIZE_NUM_FILES_THRESHOLD =
    // Int.MaxValue, 2147483647, is the default, so no real bin holds more files than it and, by
    // the doc, bins are coalesced until this is lowered.
    buildConf("optimize.repartition.numFilesThreshold")
      .doc("Above this number of files a bin is repartitioned rather than coalesced.")
      .intConf
      .createWithDefault(Int.MaxValue)

  val DELTA_OPTIMIZE_TASKS_PER_COMMIT =
    buildConf("optimize.tasksPerCommit")
      .doc("The number of file groups OPTIMIZE commits in one transaction.")
      .intConf
      .createWithDefault(4)

  val DELTA_OPTIMIZE_MAX_THREADS =
    // Built with SQLConf.buildConf and the full key written out; that key is the same one
    // buildConf("optimize.maxThreads") would build, so it acts like the other session entries.
    SQLConf.buildConf("spark.databricks.delta.optimize.maxThreads")
      .doc("The most OPTIMIZE jobs of one command that run at once.")
      .intConf
      .createWithDefault(8)

  val DELTA_OPTIMIZE_GLOBAL_POOL_SIZE =
    // Sized for all OPTIMIZE commands together, while maxThreads above bounds one command; the
    // defaults are 15 and 8.
    SQLConf.buildConf("spark.databricks.delta.optimize.globalPoolSize")
      .doc("The size of the thread pool that all OPTIMIZE commands share.")
      .intConf
      .createWithDefault(15)

  val DELTA_OPTIMIZE_INCREMENTAL =
    buildConf("optimize.incremental")
      .doc("Whether plain OPTIMIZE skips files that an earlier OPTIMIZE already compacted.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_MAX_DURATION_SECONDS =
    // The 0L default falls in the 0-or-less range, so OPTIMIZE runs uncapped unless a positive
    // count of seconds is set; 3600 would stop it after one hour.
    buildConf("optimize.maxDurationSeconds")
      .doc("The time OPTIMIZE may run, in seconds. 0 or less leaves it uncapped.")
      .longConf
      .createWithDefault(0L)

  val DELTA_OPTIMIZE_RECOMPACTION_ELIGIBILITY_FRACTION =
    // At 0.0 no file is smaller than none of the target, so compacted files are never compacted
    // again; at 0.5 with a 256 MiB target, compacted files under 128 MiB would be.
    buildConf("optimize.recompaction.eligibilityFraction")
      .doc("Compacted files smaller than this share of the auto-tuned target are compacted " +
        "again.")
      .doubleConf
      .createWithDefault(0.0)

  val DELTA_OPTIMIZE_FILE_MATERIALIZATION_LIMIT =
    // Long.MaxValue default: no candidate count reaches it, so OPTIMIZE collects all its
    // candidates to the driver at once unless this is lowered.
    buildConf("optimize.fileMaterializationLimit")
      .doc("The most candidate files OPTIMIZE collects to the driver at once.")
      .longConf
      .createWithDefault(Long.MaxValue)

  val DELTA_OPTIMIZE_CHECK_CONCURRENT_CONFLICTS =
    buildConf("optimize.checkConcurrentConflicts")
      .doc("Whether OPTIMIZE stops early when a concurrent transaction conflicts with it.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_COMPACT_BEFORE_ZORDER =
    buildConf("optimize.zorder.compactBeforeZOrder")
      .doc("Whether OPTIMIZE ZORDER BY first compacts the small files.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_PRESERVE_INSERTION_ORDER =
    buildConf("optimize.preserveInsertionOrder")
      .doc("Whether OPTIMIZE keeps the insertion order of the files it compacts.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_LATEST_DATA_FIRST =
    buildConf("optimize.latestDataFirst")
      .doc("Whether OPTIMIZE compacts the most recently inserted files first.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_KEEP_COMPACTION_INFO =
    buildConf("optimize.keepCompactionInfo")
      .doc("Whether OPTIMIZE records which files it compacted into which.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_KEEP_FILE_LINEAGE =
    buildConf("optimize.keepFileLineage")
      .doc("Whether OPTIMIZE records the lineage of the files it writes.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_ZORDER_METRICS =
    buildConf("optimize.zorder.metrics.enabled")
      .doc("Whether OPTIMIZE ZORDER BY computes its clustering metrics.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_OPTIMIZE_ZORDER_MERGE_STRATEGY =
    buildConf("optimize.zorder.mergeStrategy")
      .doc("The name of the strategy that merges ZCubes.")
      .stringConf
      .createWithDefault("existing")

  val DELTA_OPTIMIZE_ZORDER_MIN_CUBE_SIZE =
    // 100L * 1024 * 1024 * 1024 is 107374182400 bytes, 100 GiB; without the L the Int product
    // would pass 2147483647 and wrap before widening to Long.
    buildConf("optimize.zorder.minCubeSize")
      .doc("ZCubes smaller than this, in bytes, are merged.")
      .longConf
      .createWithDefault(100L * 1024 * 1024 * 1024)

  val DELTA_OPTIMIZE_ZORDER_TARGET_CUBE_SIZE =
    buildConf("optimize.zorder.targetCubeSize")
      .doc("The target size, in bytes, of one ZCube.")
      .longConf
      .createWithDefault(100L * 1024 * 1024 * 1024)

  val MIN_FILE_SIZE_TO_KEEP_ZORDER_TAGS =
    // With the 0L default, every rewritten file with any bytes is larger than the bound, so by the
    // doc all of them keep their ZCube tags.
    buildConf("optimize.zorder.minFileSizeToKeepTags")
      .doc("Rewritten files larger than this, in bytes, keep their ZCube tags.")
      .longConf
      .createWithDefault(0L)

  val COMPACTION_NUM_RECORDS_IN_FILES_VALIDATION_ENABLED =
    buildConf("optimize.numRecordsValidation.enabled")
      .doc("Whether compaction checks that it wrote as many records as it read.")
      .booleanConf
      .createWithDefault(true)

  val DELTA_REORG_PURGE_MODE =
    // PurgeMode.ROWS.toString is "ROWS", the name passed to Value. As a stringConf this entry
    // takes any string; PurgeMode.withName maps ROWS, COLUMNS and ALL back to values and throws
    // NoSuchElementException for any other string, lower-case ones included.
    buildConf("reorg.purgeMode")
      .doc("What REORG ... APPLY (PURGE) rewrites: ROWS, COLUMNS or ALL.")
      .stringConf
      .createWithDefault(PurgeMode.ROWS.toString)

  val DELTA_USE_INCREMENTAL_CLUSTERING =
    buildConf("optimize.incrementalClustering.enabled")
      .doc("Whether OPTIMIZE of clustered tables clusters incrementally.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_INCREMENTAL_CLUSTERING_NODE_FILE_COUNT_THRESHOLD =
    // With Int.MaxValue for the file count and Long.MaxValue for the size below, no real node
    // passes either bound, so nodes are not split until one is lowered.
    buildConf("optimize.incrementalClustering.nodeFileCountThreshold")
      .doc("Clustering nodes with more files than this are split.")
      .intConf
      .createWithDefault(Int.MaxValue)

  val DELTA_INCREMENTAL_CLUSTERING_NODE_SIZE_THRESHOLD =
    buildConf("optimize.incrementalClustering.nodeSizeThreshold")
      .doc("Clustering nodes larger than this, in bytes, are split.")
      .longConf
      .createWithDefault(Long.MaxValue)

  // Auto compaction

  val DELTA_AUTO_COMPACT_ENABLED =
    buildConf("autoCompact.enabled")
      .doc("Whether small files are compacted after a write.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_COMPACT_MAX_FILE_SIZE =
    // Optional long: None defers to the default of the auto compaction type, which is not fixed
    // here.
    buildConf("autoCompact.maxFileSize")
      .doc("The target file size, in bytes, of auto compaction. Unset takes the auto " +
        "compaction type's default.")
      .longConf
      .createOptional

  val DELTA_AUTO_COMPACT_MIN_FILE_SIZE =
    // Example of the fallback: with autoCompact.maxFileSize at 134217728 bytes and this entry
    // unset, the min becomes 67108864 bytes.
    buildConf("autoCompact.minFileSize")
      .doc("Files smaller than this, in bytes, are auto compacted. Unset takes half the max.")
      .longConf
      .createOptional

  val DELTA_AUTO_COMPACT_MIN_NUM_FILES =
    // A partition holding 49 compactable files is left alone at the default of 50; one holding 50
    // qualifies.
    buildConf("autoCompact.minNumFiles")
      .doc("The fewest compactable files a partition must hold for auto compaction to compact it.")
      .intConf
      .createWithDefault(50)

  val DELTA_AUTO_COMPACT_TASKS_PER_BATCH =
    buildConf("autoCompact.tasksPerBatch")
      .doc("The number of file groups auto compaction commits in one transaction.")
      .intConf
      .createWithDefault(Int.MaxValue)

  val DELTA_AUTO_COMPACT_CAPACITY =
    // Optional Int: None applies the doc's fallback, the OPTIMIZE capacity held down to the
    // default parallelism when that is smaller.
    buildConf("autoCompact.capacity")
      .doc("The most tasks one auto compaction runs. Unset takes the OPTIMIZE capacity, capped " +
        "by the default parallelism.")
      .intConf
      .createOptional

  val DELTA_AUTO_COMPACT_TIME_CAP_ENABLED =
    buildConf("autoCompact.timeCap.enabled")
      .doc("Whether the time of auto compaction is capped by its parent transaction's time.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_COMPACT_MIN_DURATION =
    buildConf("autoCompact.timeCap.minDurationMs")
      .doc("The least time, in milliseconds, a time capped auto compaction may run.")
      .longConf
      .createWithDefault(0L)

  val DELTA_AUTO_COMPACT_MAX_DURATION =
    buildConf("autoCompact.timeCap.maxDurationMs")
      .doc("The most time, in milliseconds, a time capped auto compaction may run.")
      .longConf
      .createWithDefault(Long.MaxValue)

  val DELTA_AUTO_COMPACT_DURATION_FRACTION =
    // A percent, not a fraction: 50 with a parent transaction of 60000 ms allows 30000 ms, kept
    // between minDurationMs and maxDurationMs, 0 and Long.MaxValue by default; the default 100
    // allows the parent's full time.
    buildConf("autoCompact.timeCap.durationFraction")
      .doc("The share, in percent of the parent transaction's time, auto compaction may run.")
      .intConf
      .createWithDefault(100)

  val DELTA_AUTO_COMPACT_FILE_BIN_BUFFER_SIZE =
    buildConf("autoCompact.fileBinBufferSize")
      .doc("The number of file bins auto compaction buffers.")
      .intConf
      .createWithDefault(Int.MaxValue)

  val DELTA_AUTO_COMPACT_COMPACTED_FILE_THRESHOLD =
    // Int.MaxValue default: no bin holds that many compacted files, so by the doc none is turned
    // away for them.
    buildConf("autoCompact.compactedFileThreshold")
      .doc("The number of already compacted files auto compaction tolerates in a bin.")
      .intConf
      .createWithDefault(Int.MaxValue)

  val DELTA_AUTO_COMPACT_RECOMPACT_FILE_BIN_SIZE_MULTIPLIER =
    buildConf("autoCompact.recompact.binSizeMultiplier")
      .doc("The estimated most compression gain when a compacted file is compacted again.")
      .doubleConf
      .createWithDefault(1.0)

  val DELTA_AUTO_COMPACT_REDUCE_WRITE_AMPLIFICATION =
    buildConf("autoCompact.reduceWriteAmplification")
      .doc("Whether auto compaction avoids compacting files again across large files.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_COMPACT_NUM_AUTO_OPTIMIZE_ENABLED =
    buildConf("autoCompact.numAutoOptimize.enabled")
      .doc("Whether auto compaction counts how many times a file was auto compacted.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_COMPACT_PRESERVE_INSERTION_ORDER =
    buildConf("autoCompact.preserveInsertionOrder")
      .doc("Whether auto compaction keeps the insertion order of the files it compacts.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_COMPACT_CLUSTER_PARALLELISM_LIMIT_ENABLED =
    buildConf("autoCompact.clusterParallelismLimit.enabled")
      .doc("Whether background auto compaction is limited to a share of the cluster's cores.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_AUTO_COMPACT_MAX_PARALLELISM_FRACTION =
    // A share of the cores: the default 1.0 allows all of them, 0.25 on 64 cores allows 16; by
    // their docs it applies only with the parallelism limit flag above on.
    buildConf("autoCompact.maxParallelismFraction")
      .doc("The share of the cluster's cores background auto compaction may use.")
      .doubleConf
      .createWithDefault(1.0)

  // DELETE, UPDATE and MERGE

  val DELETE_NO_COMPACTION =
    // The DML entries below default to false, so each behaviour must be switched on one by one.
    buildConf("delete.noCompaction")
      .doc("Whether DELETE on an unpartitioned table writes its files without compacting them.")
      .booleanConf
      .createWithDefault(false)

  val DELETE_PROPAGATE_INSERTION_ORDER_TAGS =
    buildConf("delete.propagateInsertionOrderTags")
      .doc("Whether DELETE on an unpartitioned table keeps the insertion order tags.")
      .booleanConf
      .createWithDefault(false)

  val DELETE_SCAN_FILES_IN_INSERTION_ORDER =
    buildConf("delete.scanFilesInInsertionOrder")
      .doc("Whether DELETE scans files in their insertion order.")
      .booleanConf
      .createWithDefault(false)

  val UPDATE_SCAN_FILES_IN_INSERTION_ORDER =
    buildConf("update.scanFilesInInsertionOrder")
      .doc("Whether UPDATE scans files in their insertion order.")
      .booleanConf
      .createWithDefault(false)

  val DELETE_USE_PERSISTENT_DELETION_VECTORS =
    // DELETE and UPDATE have separate keys here and below, so enabling deletion vectors for one
    // leaves the other rewriting files.
    buildConf("delete.deletionVectors.persistent")
      .doc("Whether DELETE writes deletion vectors instead of rewriting files.")
      .booleanConf
      .createWithDefault(false)

  val UPDATE_USE_PERSISTENT_DELETION_VECTORS =
    buildConf("update.deletionVectors.persistent")
      .doc("Whether UPDATE writes deletion vectors instead of rewriting files.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_INSERT_ONLY_ENABLED =
    // Defaults to true, unlike the entries around it, so an insert-only MERGE runs as an append
    // unless this is turned off.
    buildConf("merge.optimizeInsertOnlyMerge.enabled")
      .doc("Whether a MERGE that only inserts runs as an append.")
      .booleanConf
      .createWithDefault(true)

  val MERGE_SKIP_DATA_WITH_MATCHED_PREDICATES =
    buildConf("merge.skipDataWithMatchedPredicates")
      .doc("Whether MERGE skips files by the predicates of its matched clauses.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_ENABLED =
    buildConf("merge.enableLowShuffle")
      .doc("Whether MERGE keeps the unmodified rows of touched files without shuffling them.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS =
    // Separate from the DELETE and UPDATE keys above, so low shuffle MERGE writes deletion vectors
    // only when this one is set.
    buildConf("merge.lowShuffle.deletionVectors.persistent")
      .doc("Whether low shuffle MERGE writes deletion vectors instead of rewriting files.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_FORCE_AUTO_COMPACT_PARTITIONED_TABLES =
    buildConf("merge.lowShuffle.forceAutoCompact.partitionedTables")
      .doc("Whether low shuffle MERGE into a partitioned table always auto compacts.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_FORCE_AUTO_COMPACT_UNPARTITIONED_TABLES =
    buildConf("merge.lowShuffle.forceAutoCompact.unpartitionedTables")
      .doc("Whether low shuffle MERGE into an unpartitioned table always auto compacts.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_TARGET_DYNAMIC_FILE_PRUNING =
    buildConf("merge.lowShuffle.target.dynamicFilePruning")
      .doc("Whether low shuffle MERGE prunes target files dynamically.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_TARGET_DYNAMIC_PARTITION_PRUNING =
    buildConf("merge.lowShuffle.target.dynamicPartitionPruning")
      .doc("Whether low shuffle MERGE prunes target partitions dynamically.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_USE_BATCH_FILE_INDEX =
    buildConf("merge.lowShuffle.useBatchFileIndex")
      .doc("Whether low shuffle MERGE reads the touched files through a batch file index.")
      .booleanConf
      .createWithDefault(false)

  val MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED =
    // A free string: any value is accepted when set, while none, auto and all are the ones the doc
    // gives meaning to; the default is none.
    buildConf("merge.lowShuffle.mixinUnmodified")
      .doc("How unmodified rows are written with the modified ones: none, auto or all.")
      .stringConf
      .createWithDefault("none")

  val MERGE_LOW_SHUFFLE_MIXIN_UNMODIFIED_PARTITION_TARGET_BYTES =
    // Optional long: None lets the target be derived from optimizeWrite.binSize, counted in MiB,
    // and optimize.minFileSize, counted in bytes.
    buildConf("merge.lowShuffle.mixinUnmodified.partitionTargetBytes")
      .doc("The target partition size, in bytes, of mixed-in unmodified rows. Unset derives it " +
        "from the optimized write bin size and the OPTIMIZE min file size.")
      .longConf
      .createOptional

  val MERGE_LOW_SHUFFLE_UNMODIFIED_SPLIT_UNDER_TARGET_SIZE_CUTOFF_FACTOR =
    // A Double factor: at 1.0 the split starts once files changed reach the parallelism; at 2.0
    // with a parallelism of 200, it takes 400 changed files.
    buildConf("merge.lowShuffle.unmodified.splitUnderTargetSize.cutoffFactor")
      .doc("Files are split to the target size when at least this many times the parallelism " +
        "of files changed.")
      .doubleConf
      .createWithDefault(1.0)

  val MERGE_LOW_SHUFFLE_UNMODIFIED_SPLIT_UNDER_TARGET_MAX_OVERREAD_FACTOR =
    // A divisor: with a 128 MiB row group and the default 4, the smallest split of unmodified rows
    // is 32 MiB.
    buildConf("merge.lowShuffle.unmodified.splitUnderTarget.maxOverreadFactor")
      .doc("The row group size divided by this is the smallest split of unmodified rows.")
      .longConf
      .createWithDefault(4L)

  // Deletion vectors

  val DELETION_VECTORS_COLLECT_STATS =
    buildConf("deletionVectors.collectStats")
      .doc("Whether statistics are collected for files with deletion vectors.")
      .booleanConf
      .createWithDefault(true)

  val DELETION_VECTORS_SERIALIZATION_FORMAT =
    // A free string naming the bitmap format; the default is Portable.
    buildConf("deletionVectors.serializationFormat")
      .doc("The name of the format deletion vector bitmaps are written in.")
      .stringConf
      .createWithDefault("Portable")

  val DELETION_VECTOR_PACKING_TARGET_SIZE =
    // 2L * 1024 * 1024 is 2097152 bytes, 2 MiB per packed file.
    buildConf("deletionVectors.packing.targetSize")
      .doc("The target size, in bytes, of a file that packs deletion vectors.")
      .longConf
      .createWithDefault(2L * 1024 * 1024)

  val DELETION_VECTORS_WRITE_PARALLELISM =
    // One thread by default, so each task writes its deletion vectors one at a time.
    buildConf("deletionVectors.write.parallelism")
      .doc("The number of threads that write deletion vectors in one task.")
      .intConf
      .createWithDefault(1)

  val DELTA_DELETION_VECTORS_PREFETCHING_ENABLED =
    buildConf("deletionVectors.prefetching.enabled")
      .doc("Whether Parquet readers fetch the deletion vectors of their files ahead.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_TRANSACTION_ROLLBACKS_CAN_RESTORE_DELETION_VECTORS =
    buildConf("deletionVectors.rollbacksCanRestore")
      .doc("Whether rollbacks such as RESTORE may bring back deletion vectors.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_DELETION_VECTOR_TRANSFORMATIONS_ENABLED =
    // Off by default; by their docs, the three forPurge, forOptimize and
    // forBusinessTxnAgainstCompactions entries below select the cases where these transformations
    // apply.
    buildConf("deletionVectors.transformations.enabled")
      .doc("Whether a conflicting transaction's deletion vectors are carried onto the files a " +
        "compaction wrote, instead of failing it.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_PURGE =
    buildConf("deletionVectors.transformations.forPurge")
      .doc("Whether the transformations apply against REORG ... APPLY (PURGE).")
      .booleanConf
      .createWithDefault(false)

  val DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_OPTIMIZE =
    buildConf("deletionVectors.transformations.forOptimize")
      .doc("Whether the transformations apply when OPTIMIZE conflicts.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_BT_AGAINST_COMPACTIONS =
    buildConf("deletionVectors.transformations.forBusinessTxnAgainstCompactions")
      .doc("Whether the transformations apply when other transactions lose to a compaction.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_DELETION_VECTOR_TRANSFORMATIONS_DRIVER_THRESHOLD =
    // Int.MaxValue default: no conflict yields that many transformations, so by the doc all of
    // them run on the driver unless this is lowered.
    buildConf("deletionVectors.transformations.driverThreshold")
      .doc("Up to this many transformations run on the driver; more run as a job.")
      .intConf
      .createWithDefault(Int.MaxValue)

  val DELTA_DELETION_VECTOR_TRANSFORMATIONS_PARALLELISM =
    buildConf("deletionVectors.transformations.parallelism")
      .doc("The number of threads that apply the transformations in one task.")
      .intConf
      .createWithDefault(1)

  val DELTA_DELETION_VECTORS_MEMCACHE_MAX_SIZE_PER_CORE =
    // Static entries start here: they must be set in the SparkConf before the session starts,
    // since SET can't change them later. At 67108864 bytes per core, 8 cores would give 536870912
    // bytes.
    buildStaticConf("deletionVectors.memCache.maxSizePerCore")
      .doc("The size, in bytes, of the deletion vector memory cache for each core.")
      .longConf
      .createWithDefault(0L)

  val DELTA_DELETION_VECTORS_MEMCACHE_TTL =
    // 0 or less means no expiry, so with the default 0 entries stay until evicted for size.
    buildStaticConf("deletionVectors.memCache.ttlSeconds")
      .doc("The time, in seconds, an entry stays in the memory cache. 0 or less keeps it.")
      .longConf
      .createWithDefault(0L)

  val DELTA_DELETION_VECTORS_DISKCACHE_MAX_SIZE =
    // The 0L default sizes the disk cache at zero bytes until a positive size is set.
    buildStaticConf("deletionVectors.diskCache.maxSize")
      .doc("The size, in bytes, of the deletion vector disk cache.")
      .longConf
      .createWithDefault(0L)

  val DELTA_DELETION_VECTORS_DISKCACHE_TTL =
    buildStaticConf("deletionVectors.diskCache.ttlSeconds")
      .doc("The time, in seconds, an entry stays in the disk cache. 0 or less keeps it.")
      .longConf
      .createWithDefault(0L)

  val DELTA_DELETION_VECTORS_CACHE_CONCURRENCY_LEVEL =
    // Optional Int: None keeps the caches' own concurrency level instead of one fixed here.
    buildStaticConf("deletionVectors.cache.concurrencyLevel")
      .doc("The concurrency level of the deletion vector caches. Unset keeps the caches' own " +
        "default.")
      .intConf
      .createOptional

  val DELTA_DELETION_VECTORS_CACHE_NUM_SUBDIR_LEVELS =
    buildStaticConf("deletionVectors.diskCache.numSubdirLevels")
      .doc("The number of subdirectory levels of the deletion vector disk cache.")
      .intConf
      .createWithDefault(1)

  val DELTA_DELETION_VECTORS_CACHE_MAINTENANCE_INTERVAL =
    // With the 0L default, which falls in the 0-or-less range, no maintenance runs until a
    // positive interval in seconds is set.
    buildStaticConf("deletionVectors.cache.maintenanceIntervalSeconds")
      .doc("The time, in seconds, between maintenance runs of the caches. 0 or less runs none.")
      .longConf
      .createWithDefault(0L)

  // Streaming

  val DELTA_STREAMING_WITH_EVENT_TIME_ORDER_ENABLED =
    // Optional so the doc's three-step choice works: Some(true) or Some(false) here decides; None
    // defers to the source's option, and without that to the option's default.
    buildConf("streaming.withEventTimeOrder.enabled")
      .doc("Whether a streaming source reads its initial snapshot in event time order. Unset, " +
        "the source's option decides, else the option's default.")
      .booleanConf
      .createOptional

  val DELTA_STREAMING_SOURCE_METRICS_ENABLED =
    buildConf("streaming.source.metrics.enabled")
      .doc("Whether streaming sources report their backlog metrics.")
      .booleanConf
      .createWithDefault(false)

  val DELTA_STREAMING_METRICS_CALC_DURATION_REPORT_THRESHOLD =
    // Long.MaxValue default: no calculation takes that many milliseconds, so none is reported
    // until this is lowered, e.g. to 1000 for calculations taking a second or more.
    buildConf("streaming.source.metrics.calcDurationReportThresholdMs")
      .doc("Metric calculations that take at least this long, in milliseconds, are reported.")
      .longConf
      .createWithDefault(Long.MaxValue)

  val DELTA_STREAMING_PARTITION_PUSHDOWN_ENABLED =
    // Off by default, so streaming sources are given no partition filters through this switch
    // until it is set to true.
    buildConf("streaming.partitionPushdown.enabled")
      .doc("Whether partition filters are pushed into streaming sources.")
      .booleanConf
      .createWithDefault(false)
}
