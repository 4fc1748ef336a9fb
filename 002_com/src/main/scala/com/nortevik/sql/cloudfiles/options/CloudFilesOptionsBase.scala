/*
 * Parses and checks the options given to a cloudFiles stream reader, turning raw string parameters
 * into typed settings for file format, schema evolution, streaming limits, notification queues,
 * source cleanup and listing. Most values are vals resolved in declaration order while the
 * instance is built, so each may only use vals above it, and bad values or conflicting
 * combinations throw from the constructor. populateParams merges format defaults, user options and
 * computed extras into caseInsensitiveParams, which fileIndexOptions and fileFormatOptions later
 * slice for the reader. The mutable overrides supply version-dependent defaults; setOverrides
 * swaps them and reruns performOptionValidation, which also runs last in construction.
 */
package com.nortevik.sql.cloudfiles.options
import java.util.Locale
import java.util.concurrent.TimeUnit

import scala.collection.mutable

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.cloudfiles.CloudFilesSourceProtocol
import com.nortevik.sql.cloudfiles.errors.CloudFilesErrors
import com.nortevik.sql.cloudfiles.utils.{SchemaInferenceUtils, StrictGlobPattern}
import com.nortevik.sql.transaction.tahoe.sources.DeltaDataSource
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import com.nortevik.unity.CredentialScopeSQLHelper
import org.apache.hadoop.fs.{GlobPattern, Path}

import org.apache.spark.network.util.{ByteUnit, JavaUtils}
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.catalyst.DataSourceOptions
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.catalyst.parser.CatalystSqlParserEdge.CatalystSqlParserEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.QualifiedColType
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.execution.datasources.{DataSource, FileFormat, FileIndexOptions}
import org.apache.spark.sql.execution.datasources.csv.CSVFileFormat
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.v2.FileDataSourceV2
import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.unsafe.types.UTF8String

/**
 * Class containing all of the options that defined on a cloudFiles DataStreamReader.
 */
abstract class CloudFilesOptionsBase(
    override val sqlContext: SQLContext,
    parameters: Map[String, String],
    userProvidedSchema: Option[StructType]
  ) extends CloudFilesSetupOptions(parameters)
  with FileNotificationSourceOptions
  with StructuredStreamingIdAwareLogging {

  import CloudFilesOptionsBase._

  /**
   * Case-insensitive view of the raw parameters; code that runs before caseInsensitiveParams is
   * assigned (evolution mode, rescued column, cleanSource) and logOptions read this map instead.
   */
  private val baseMap = CaseInsensitiveMap[String](parameters)

  /**
   * Starts with defaults built from the session's protocol version; defs that consult overrides
   * see later replacements, but checks that ran during construction used these initial defaults.
   */
  private var overrides: CloudFilesSourceOptionsDefaultsBase = CloudFilesSourceOptionsDefaultsBase(
    optionsVersion = CloudFilesSourceProtocol.getProtocolVersion(sqlContext.sparkSession)
  )

  /**
   * Swapping the defaults can change validateOptions and useNotifications, so validation is rerun
   * against the new values and may throw here.
   */
  def setOverrides(overrides: CloudFilesSourceOptionsDefaultsBase): Unit = {
    this.overrides = overrides
    performOptionValidation()
  }

  /**
   * Comes from the current overrides, which default to a random UUID per defaults object.
   */
  def sourceGUID: String = overrides.sourceGUID

  def startingProtocolVersion: Int = overrides.optionsVersion

  ///////////////////////
  // FILE FORMAT OPTIONS
  ///////////////////////

  def isFileFormatProvided: Boolean = baseMap.contains(s"cloudFiles.${CloudFilesOptionsBase.FILE_FORMAT_KEY}")

  /**
   * Lazy so a missing cloudFiles.format only fails once something needs the format, such as
   * fileFormat or the evolution checks.
   */
  lazy val fileFormatInput: String = baseMap.get(s"cloudFiles.${CloudFilesOptionsBase.FILE_FORMAT_KEY}").getOrElse {
    throw CloudFilesErrors.fileFormatRequired
  }

  /**
   * The provider class is looked up and instantiated once to inspect its kind, then the chosen
   * class is instantiated again and cast to FileFormat. Delta is rejected, a V2 file source is
   * replaced by its fallback V1 format class, and any other provider class is used as is.
   */
  lazy val fileFormat: FileFormat = try {
    val cls = DataSource.lookupDataSource(fileFormatInput, sqlContext.sparkSession.sessionState.conf)
    val fileFormatClass = cls.newInstance() match {
      case _: DeltaDataSource =>
        throw CloudFilesErrors.useDeltaFormat(sqlContext.sparkSession.sparkContext.getConf)
      case v2: FileDataSourceV2 => v2.fallbackFileFormat
      case _ => cls
    }
    fileFormatClass.newInstance().asInstanceOf[FileFormat]
  } catch {
    // Only an unknown provider name is translated into a source error; other exceptions propagate
    // unchanged.
    case e: ClassNotFoundException => throw CloudFilesErrors.failedToFindProvider(fileFormatInput, e)
  }

  /**
   * The first defined among cloudFiles.rescuedDataColumn, rescuedDataColumn and unparsedDataColumn
   * wins, checked in that order.
   */
  private val userSpecifiedRescuedDataColumn = baseMap.get(s"cloudFiles.${CloudFilesOptionsBase.RESCUED_DATA_COLUMN}")
    .orElse(baseMap.get("rescuedDataColumn"))
    .orElse(baseMap.get("unparsedDataColumn"))

  /**
   * The user value is lowercased before matching the lowercase mode names, so "addNewColumns" and
   * "ADDNEWCOLUMNS" both give AddNewColumns; any other string fails construction.
   */
  private val userProvidedEvolutionMode = baseMap.get(s"cloudFiles.${CloudFilesOptionsBase.SCHEMA_EVOLUTION_MODE}")
    .map(_.toLowerCase(Locale.ROOT) match {
    case AddNewColumns.`name` => AddNewColumns
    case FailOnNewColumns.`name` => FailOnNewColumns
    case Rescue.`name` => Rescue
    case NoEvolution.`name` => NoEvolution
    case _ =>
      throw CloudFilesErrors.invalidSchemaEvolutionMode
  })

  /**
   * Without an explicit mode, evolution defaults to AddNewColumns only when no schema was
   * supplied, a format was given and that format has no fixed schema; the && chain means
   * fileFormat is only loaded in that case.
   */
  val schemaEvolutionMode: SchemaEvolutionMode = userProvidedEvolutionMode.getOrElse {
    if (userProvidedSchema.isEmpty && isFileFormatProvided && !SchemaInferenceUtils.hasFixedSchema(fileFormat)) {
      AddNewColumns
    } else {
      NoEvolution
    }
  }

  // Runs right after the mode is fixed, so unsupported mode and format pairs fail before any
  // parameters are merged.
  assertSchemaEvolutionModeSupported()

  /**
   * If schema evolution is not set to [[NoEvolution]] and when file format supports it, we add a rescued data column
   * for in schema inference mode and in rescue mode.
   */
  private lazy val rescuedDataColumnConf: Map[String, String] = {
    // Yields at most one entry, keyed "rescuedDataColumn" without the cloudFiles prefix so the
    // file reader sees it; a missing format or one without evolution support produces none.
    if (isFileFormatProvided && SchemaInferenceUtils.supportsSchemaEvolution(fileFormat)) {
      // Example: no user schema, the session flag on and mode AddNewColumns with no column named
      // gives rescuedDataColumn -> _rescued_data; with a user schema and no explicit rescue mode,
      // a column is added only if the user named one.
      val colName = if (
        userProvidedSchema.isEmpty && // In fixed schema mode it should be opt-in
          sqlContext.sparkSession.sessionState.conf.getConf(CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_ADD_RESCUED_DATA_COLUMN) &&
          schemaEvolutionMode != NoEvolution
      ) {
        userSpecifiedRescuedDataColumn.orElse(Some(RESCUED_DATA_COLUMN_DEFAULT))
      } else if (userProvidedEvolutionMode.exists(_ == Rescue)) {
        // An explicit rescue mode adds the column even with a user schema or with the session flag
        // off.
        userSpecifiedRescuedDataColumn.orElse(Some(RESCUED_DATA_COLUMN_DEFAULT))
      } else {
        userSpecifiedRescuedDataColumn
      }
      colName.map { n => "rescuedDataColumn" -> n }.toMap
    } else {
      Map.empty
    }
  }

  ////////////////////////
  // GENERAL OPTIONS //
  ///////////////////////

  val cleanSource: CleanSourceMode = getCleanSourceModeFromString(baseMap.get("cloudFiles.cleanSource"))

  /**
   * File format specific options that are set as the default case insensitive map to be used when reading data.
   * User provided options always take precendence.
   */
  private val fileFormatSpecificDefaultOptions: CaseInsensitiveMap[String] = {
    // Defaults are added only when the schema will be inferred, that is, a format is given and no
    // schema was supplied.
    if (userProvidedSchema.isDefined || !isFileFormatProvided) {
      // For anything that requires manual specification of schema, we don't add any special defaults
      CaseInsensitiveMap(Map.empty[String, String])
    } else {
      fileFormat match {
        // For CSV, mergeSchema, header, readerCaseSensitive and inferSchema are all defaulted to
        // true.
        case _: CSVFileFormat => CaseInsensitiveMap(
          Map(
            "mergeSchema" -> "true",
            "header" -> "true",
            "readerCaseSensitive" -> "true",
            "inferSchema" -> "true"
          ))
        case _: JsonFileFormat => CaseInsensitiveMap(Map("mergeSchema" -> "true"))
        // Avro is recognised by the format's class name containing "AvroFileFormat" rather than by
        // type.
        case a if a.getClass.getCanonicalName.contains("AvroFileFormat") => CaseInsensitiveMap(Map("mergeSchema" -> "true"))
        case _: ParquetFileFormat => CaseInsensitiveMap(Map("mergeSchema" -> "true"))
        case _ => CaseInsensitiveMap(Map.empty[String, String])
      }
    }
  }

  /**
   * Must run after caseInsensitiveParams is assigned, because it reads that map directly.
   */
  private def checkAmbiguousCloudFilesOptions(): Unit = {
    // Option INCREMENTAL_LISTING is only applicable to LIST mode, so using cloudFiles.useNotifications=true
    // and cloudFiles.useIncrementalListing=[true|auto] is ambiguous.
    if (useNotifications && caseInsensitiveParams.contains(optionPrefix + USE_INCREMENTAL_LISTING)) {
      // Thrown for any cloudFiles.useIncrementalListing value, including "false", whenever
      // notifications are on.
      throw CloudFilesErrors.ambiguousIncrementalListingModeError;
    }
  }

  /**
   * Declaration order matters: populateParams reads schemaEvolutionMode and
   * fileFormatSpecificDefaultOptions, plain vals that would still be null if declared below this
   * line.
   */
  override val caseInsensitiveParams: CaseInsensitiveMap[String] = populateParams()

  checkAmbiguousCloudFilesOptions()

  /**
   * Computes the map that the prefixed option getters and the file index read; it is assigned to
   * caseInsensitiveParams once, during construction.
   */
  private def populateParams(): CaseInsensitiveMap[String] = {
    /**
     * All user provided cloudFiles options and required extra options we need to set to pass into support classes like
     * - schema inference and partition handling
     * - .load, .option, .options, .schema, .partitionBy
     * - Reading options for every micro-batch
     */
    val extraParams = if (userProvidedSchema.isDefined) {
      // With a user schema only explicit fail and rescue modes set failOnUnknownFields;
      // AddNewColumns adds nothing here.
      schemaEvolutionMode match {
        case AddNewColumns => Map.empty[String, String]
        case FailOnNewColumns => Map("failOnUnknownFields" -> "true")
        case Rescue => Map("failOnUnknownFields" -> "false")
        case NoEvolution => Map.empty[String, String]
      }
    } else {
      schemaEvolutionMode match {
        // Example: an inferred schema in AddNewColumns mode sets failOnUnknownFields to true,
        // replacing a user-supplied false because these extras are merged after the user's
        // options.
        case AddNewColumns | FailOnNewColumns => Map("failOnUnknownFields" -> "true")
        case Rescue => Map("failOnUnknownFields" -> "false")
        case NoEvolution => Map.empty[String, String]
      }
    }

    // With ++ later maps win for the same key, so users can replace any format default, while the
    // computed failOnUnknownFields and rescuedDataColumn entries replace whatever the user passed
    // under those keys.
    fileFormatSpecificDefaultOptions ++ baseMap ++ extraParams ++ rescuedDataColumnConf
  }

  /**
   * No format means nothing to check; otherwise AddNewColumns is refused when a user schema is
   * given for a format that can evolve, and any mode but NoEvolution is refused for a format that
   * cannot.
   */
  private def assertSchemaEvolutionModeSupported(): Unit = {
    if (!isFileFormatProvided) return
    if (userProvidedSchema.isDefined && schemaEvolutionMode == AddNewColumns &&
      SchemaInferenceUtils.supportsSchemaEvolution(fileFormat)) {
      throw CloudFilesErrors.addNewNotSupported
    }

    if (schemaEvolutionMode != NoEvolution && !SchemaInferenceUtils.supportsSchemaEvolution(fileFormat)) {
      throw CloudFilesErrors.unsupportedSchemaEvolutionMode(fileFormatInput, schemaEvolutionMode)
    }
  }

  //////////////////////////////////
  // Backwards compatible options //
  /////////////////////////////////

  def inferSchema: Boolean =
    // Read as cloudFiles.inferSchema through the prefixing getOption; only "true" or "false", in
    // any case, can be cast.
    getOption[Boolean](
      INFER_SCHEMA, INFER_SCHEMA_DEFAULT, options => options.toBoolean,
      _ => true, "needs to be a boolean")

  ////////////////////////////
  // Schema inference options //
  //////////////////////////

  def inferColumnTypes: Boolean =
    getOption[Boolean](INFER_COLUMN_TYPES, INFER_COLUMN_TYPES_DEFAULT, options => options.toBoolean,
      _ => true, "needs to be a boolean")

  /**
   * The null default makes an absent option come back as None, since Option(null) is None.
   */
  private val schemaHintsStr = getOption[Option[String]](SCHEMA_HINTS, null,
    options => Option(options).map(_.toString), _ => true, "must be a valid string")

  /**
   * Parses the hints into columns and rejects hints naming the same column twice, or naming both a
   * column and one of its nested fields; the parsed columns are returned unchanged.
   */
  val schemaHints: Option[Seq[QualifiedColType]] = schemaHintsStr.map { hintsStr =>
    val ret = CatalystSqlParser.parseTableQualifiedSchema(hintsStr)
    // Verify that the hint has no duplicated column names
    var colPaths = mutable.Map[Seq[String], Boolean]()
    // Names are lowercased for the duplicate check when the analyzer is case-insensitive, so "A"
    // and "a" collide.
    val isCaseSensitive = SQLConf.get.getConf(SQLConf.CASE_SENSITIVE)
    ret.map { currCol =>
      // Need to case normalize the column path for duplicate analysis if case sensitivity is false
      var colPath = if (!isCaseSensitive) {
        currCol.name.map(_.toLowerCase(Locale.ROOT))
      } else {
        currCol.name
      }
      // colPaths maps each seen path to whether it was a full hint (true) or only the parent of
      // one (false); each hint records itself as full and every ancestor as a parent.
      var finalColumn = true
      while (colPath.nonEmpty) {
        // A clash occurs when a path was already seen and either side is a full hint. Example:
        // "a.b INT, a.c INT" shares only the parent a, false on both sides, so it passes; "a INT,
        // a.b INT" and "a.b INT, a INT" both fail on a.
        if (colPaths.get(colPath).exists(existingFinalColumn => existingFinalColumn || finalColumn)) {
          // The error names the last segment of the current hint's path.
          throw CloudFilesErrors.invalidSchemaHintsOption(hintsStr, currCol.name.last)
        }
        colPaths += (colPath -> finalColumn)
        // init drops the last segment, so the loop ends after the top-level name.
        colPath = colPath.init
        finalColumn = false
      }
      currCol
    }
  }

  //////////////////////////
  // Streaming options   //
  ////////////////////////

  val maxFilesPerTrigger: Option[Int] =
    // Absent gives None; a given value must parse as Int and be above zero.
    getOption[Option[Int]](MAX_FILES_PER_TRIGGER, null,
      options => Option(options).map(_.toInt), _.forall(_ > 0), "must be a positive integer")

  val maxBytesPerTrigger: Option[Long] =
    // Parsed as a byte size in binary units, so "10g" becomes 10737418240 and "1024" stays 1024
    // bytes; absent gives None.
    getOption[Option[Long]](MAX_BYTES_PER_TRIGGER, null,
      options => Option(options).map(JavaUtils.byteStringAs(_, ByteUnit.BYTE)), _.forall(_ > 0),
      "must be a size configuration such as '10g'")

  def evolveSchema: Boolean = schemaEvolutionMode == AddNewColumns

  def validateOptions: Boolean =
    // The default comes from the current overrides, so this def re-reads it on every call.
    getOption[Boolean](VALIDATE_OPTIONS, overrides.VALIDATE_OPTIONS_DEFAULT, _.toBoolean,
      _ => true, "needs to be a boolean")

  def useNotifications: Boolean =
    // Also read during construction by the incremental listing check and by validation, before any
    // setOverrides call.
    getOption[Boolean](USE_NOTIFICATIONS, overrides.USE_NOTIFICATIONS_DEFAULT, _.toBoolean,
      _ => true, "needs to be a boolean")

  val listOnStart: Boolean =
    getOption[Boolean](LIST_ON_START, LIST_ON_START_DEFAULT, _.toBoolean,
      _ => true, "needs to be a boolean")

  /**
   * Total queue capacity, default 120000; the fetcher, deleter and write-buffer defaults below are
   * derived from it.
   */
  val cloudQueueCapacity = getOption[Int](CLOUD_QUEUE_CAPACITY, CLOUD_QUEUE_CAPACITY_DEFAULT,
    _.toInt, _ > 0, "needs to be a positive integer.")

  /**
   * Fetcher and deleter each default to 41.7 percent of capacity, truncated: 120000 gives 50040.
   */
  val queueSizeDefault: String = (cloudQueueCapacity * 0.417).toInt.toString

  val fetcherQueueCapacity = getOption[Int](FETCHER_QUEUE_CAPACITY, queueSizeDefault,
    _.toInt, _ > 0, "needs to be a positive integer.")

  val deleterQueueCapacity = getOption[Int](DELETER_QUEUE_CAPACITY, queueSizeDefault,
    _.toInt, _ > 0, "needs to be a positive integer.")

  /**
   * Write buffer defaults to 8.4 percent, truncated: 120000 gives 10080, so with all defaults
   * 50040 + 50040 + 10080 = 110160 stays within 120000.
   */
  val writeBufferDefault: Int = (cloudQueueCapacity * 0.084).toInt

  /**
   * Declared before fileCleanupBufferSize, whose default is this resolved value.
   */
  override val writeBufferSize = getOption[Int](MAX_WRITE_BUFFER_SIZE, writeBufferDefault.toString,
    _.toInt, _ > 0, "needs to be a positive integer.")

  // Only a warning; oversized explicit settings are still accepted. Example: capacity 100 with
  // fetcher 60 and the defaults 41 and 8 gives 109 > 100 and logs.
  if (fetcherQueueCapacity + deleterQueueCapacity + writeBufferSize > cloudQueueCapacity) {
    logWarning(s"""
         |Fetcher capacity + deleter capacity + write buffer size should not exceed the total
         |cloud queue capacity in order to remain within max in-flight messages limit.
         |
         |Fetcher queue capacity: $fetcherQueueCapacity
         |Deleter queue capacity: $deleterQueueCapacity
         |Write buffer size: $writeBufferSize
         |Cloud queue capacity: $cloudQueueCapacity
       """.stripMargin)
  }

  /**
   * Session flag that relaxes the maxFileAge floor from 14 days to any positive number.
   */
  private def unsafeMaxFileAgeEnabled: Boolean =
    sqlContext.sparkSession.sessionState.conf.getConf(CLOUD_FILES_MAX_FILE_AGE_UNSAFE)

  /**
   * Accepts an interval string or plain integer seconds; absent gives None.
   */
  override val maxFileAgeSec = getOption[Option[Long]](
    MAX_FILE_AGE, null, options => Option(options).map { optionValue =>
      // safeStringToInterval returns null instead of throwing on text it cannot parse, which
      // selects the integer fallback below.
      val interval = org.apache.spark.sql.catalyst.util.IntervalUtils.safeStringToInterval(
        UTF8String.fromString(optionValue)
      )

      if (interval == null) {
        // Not an interval string; fall back to parsing the value as integer seconds.
        try {
          // Input that is neither an interval nor an integer maps to -1, which fails both bounds
          // below.
          optionValue.toInt.toLong
        } catch {
          case _: NumberFormatException => -1L
        }
      } else {
        // Example: "30 days" becomes 2592000 seconds and passes the 14-day floor of 1209600;
        // "3600" passes only with the unsafe flag on.
        org.apache.spark.sql.catalyst.util.IntervalUtils.getDuration(interval, TimeUnit.SECONDS)
      }
    },
    _.forall(v => if (unsafeMaxFileAgeEnabled) v > 0 else v >= TimeUnit.DAYS.toSeconds(14)),  // 14 days
    "needs to be an interval string greater than '14 days'."
  )

  private def unsafeCleanSourceRetentionDurationEnabled: Boolean =
    sqlContext.sparkSession.sessionState.conf.getConf(CLOUD_FILES_CLEAN_SOURCE_RETENTION_DURATION_UNSAFE)

  /**
   * Unlike maxFileAge only interval strings are accepted; the default "30 days" is 2592000
   * seconds. With the unsafe flag any value from 0 up passes, otherwise at least 7 days (604800).
   */
  val cleanSourceRetentionDurationSec = getOption[Option[Long]](
    CLEAN_SOURCE_RETENTION_DURATION, CLEAN_SOURCE_RETENTION_DURATION_DEFAULT,
    options => Option(options).map { optionValue =>
      val interval = org.apache.spark.sql.catalyst.util.IntervalUtils.safeStringToInterval(
        UTF8String.fromString(optionValue)
      )
      // Non-interval input becomes -1, which fails both bounds.
      if (interval != null) {
        org.apache.spark.sql.catalyst.util.IntervalUtils.getDuration(interval, TimeUnit.SECONDS)
      } else {
        -1L
      }
    },
    _.forall(v => if (unsafeCleanSourceRetentionDurationEnabled) v >= 0 else v >= TimeUnit.DAYS.toSeconds(7)),
    "needs to be an interval string greater than '7 days'."
  )

  // Note: This is a pre-check before [[validateOptions]] since it's validating option combinations.
  if (cleanSource != OffMode &&
      cleanSourceRetentionDurationSec.isDefined &&
      maxFileAgeSec.isDefined &&
      cleanSourceRetentionDurationSec.get > maxFileAgeSec.get) {
    // Example: cleanSource DELETE with the default 30-day retention and maxFileAge "14 days"
    // throws, since 2592000 > 1209600.
    throw CloudFilesErrors.retentionGreaterThanMaxFileAge;
  }

  /**
   * Time between cleanup runs, default "1 hour" or 3600 seconds; unparseable text becomes -1 and
   * fails the positive check.
   */
  val cleanSourceIntervalSec = getOption[Long](
    CLEAN_SOURCE_INTERVAL, CLEAN_SOURCE_INTERVAL_DEFAULT,
    options => {
      val interval = org.apache.spark.sql.catalyst.util.IntervalUtils.safeStringToInterval(
        UTF8String.fromString(options)
      )

      if (interval != null) {
        org.apache.spark.sql.catalyst.util.IntervalUtils.getDuration(interval, TimeUnit.SECONDS)
      } else {
        -1L
      }
    },
    _ > 0,
    "needs to be an interval string such as '1 hour' for 1 hour."
  )

  /**
   * The Int default is turned into a string because getOption takes its default as a String.
   */
  val cleanSourceBatchSize = getOption[Int](CLEAN_SOURCE_BATCH_SIZE, CLEAN_SOURCE_BATCH_SIZE_DEFAULT.toString,
    _.toInt, _ > 0, "needs a positive integer")

  /**
   * Parsed by timeStringAsSec, so "60s" is 60 and "2m" is 120; zero is allowed.
   */
  override val triggerOnceQueueFlushTimeoutSeconds = getOption[Long](
    QUEUE_FLUSH_TIMEOUT, QUEUE_FLUSH_TIMEOUT_DEFAULT,
    JavaUtils.timeStringAsSec, _ >= 0,
    "needs to be a duration string such as '10s' for 10 seconds or '2m' for 2 minutes.")

  /**
   * Must be resolved before the check below, which forbids it together with an active cleanSource.
   */
  override val allowOverwrites = getOption[Boolean](ALLOW_OVERWRITES, ALLOW_OVERWRITES_DEFAULT,
    _.toBoolean, _ => true, "needs to be a boolean.")

  // Note: This is a pre-check before [[validateOptions]] since it's validating option combinations.
  if (cleanSource != OffMode && allowOverwrites) {
    throw CloudFilesErrors.cleanSourceAllowOverwritesBothOn
  }

  //////////////
  // Protocol //
  /////////////

  override val fileCleanupPeriodMillis = getOption[Long](EVENT_CLEANUP_INTERVAL, EVENT_CLEANUP_INTERVAL_DEFAULT,
    JavaUtils.timeStringAsMs, _ > 0, "needs to be a duration string such as '1h' for 1 hour.")

  /**
   * Defaults to the resolved write buffer size, not to its raw default.
   */
  override val fileCleanupBufferSize = getOption[Int](FILE_CLEANUP_BUFFER_SIZE, writeBufferSize.toString,
    _.toInt, _ > 0, "needs to be a positive integer.")

  val partitionColumns: Option[Seq[String]] =
    // Splits on commas, trims and drops empty pieces, so " a, b,,c " gives a, b, c; repeats are
    // rejected, ignoring case unless the session analyzes case-sensitively.
    getOption[Option[Seq[String]]](PARTITION_COLUMNS, null,
      pc => Option(pc).map(_.split(",").map(_.trim).filter(_.length > 0)),
      v => v.forall(cols =>
        if (sqlContext.sparkSession.sessionState.conf.caseSensitiveAnalysis) {
          cols.toSet.size == cols.length
        } else {
          cols.map(_.toLowerCase(Locale.ROOT)).toSet.size == cols.length
        }), "needs to be a comma-separated list of distinct column names")

  val ignoreDirRenames = getOption[Boolean](IGNORE_DIR_RENAMES, IGNORE_DIR_RENAMES_DEFAULT,
    _.toBoolean, _ => true, "needs to be a boolean.")

  val txnBatchSize = getOption[Int](TXN_BATCH_SIZE, TXN_BATCH_SIZE_DEFAULT,
    _.toInt, _ > 0, "needs to be a positive integer.")

  /**
   * Matched case-sensitively against the four names, so "ZSTD" is rejected.
   */
  val rocksDbCompressionTypeRaw = getOption[String](
    ROCKS_DB_COMPRESSION_TYPE,
    ROCKS_DB_COMPRESSION_TYPE_DEFAULT,
    _.toString,
    Set("none", "snappy", "zstd", "lz4").contains,
    "Must be one of [none, snappy, zstd, lz4]")

  /**
   * Has no fallback case, relying on the check above allowing exactly these four names.
   */
  val rocksDbCompressionType = rocksDbCompressionTypeRaw match {
    case "none" => org.rocksdb.CompressionType.NO_COMPRESSION
    case "zstd" => org.rocksdb.CompressionType.ZSTD_COMPRESSION
    case "lz4" => org.rocksdb.CompressionType.LZ4_COMPRESSION
    case "snappy" => org.rocksdb.CompressionType.SNAPPY_COMPRESSION
  }

  //////////////////////////
  // File System Options //
  ////////////////////////

  private val specialOptions: Set[String] = Set(CloudFilesOptionsBase.PATH_KEY, "basepath", "format", "paths")

  // Runs during construction after caseInsensitiveParams is assigned, since three of the
  // registered paths are read from it.
  registerCloudFilesPathsInUCS()

  // The bucket or container followed by the path, kept only when it contains glob characters
  private lazy val globPath = Option(CloudFilesSetupOptionsUtils.resolveBucketOrContainer(
      rawResolvedUri,
      Some(loadBlobEndpointSuffix _),
      Some(loadAdlsEndpointSuffix _))
      .getOrElse {
        // Raised when the resolved URI yields no bucket or container, but only once globPath is
        // first used, since it is lazy.
        throw CloudFilesErrors.unableToExtractBucketInfo(this.path, this.resolvedUri)
      } + rawResolvedUri.getPath
    ).filter(_.exists(CloudFilesSetupOptionsUtils.globChars.contains))

  lazy val globber: Option[GlobPattern] =
    if (isPathProvided) {
      if (useStrictGlobber) {
        val strictGlobPath = if (rawPath.endsWith("/") && !globPath.exists(_.endsWith("/"))) {
          globPath.map(_ + "/*")
        } else {
          globPath
        }
        strictGlobPath.map(new StrictGlobPattern(_))
      } else {
        globPath.map(p => new GlobPattern(p + "*"))
      }
    } else {
      None
    }

  // use fileIndexOptions in place of caseInsensitiveParam.originalMap
  // provide basePath
  lazy val fileIndexOptions : Map[String, String] =
    // Removal and replacement act on the original, case-sensitive keys, so only an exact "path"
    // key is removed and an exact "basePath" key is replaced.
    if (isPathProvided) {
      // not including "path" in the options context for file index since we have put it in "rootPathsSpecified".
      caseInsensitiveParams.originalMap - CloudFilesOptionsBase.PATH_KEY ++ Map("basePath" -> path)
    } else {
      caseInsensitiveParams.originalMap
    }

  /**
   * Runs at the end of construction and again from setOverrides; does nothing when validateOptions
   * is false.
   */
  def performOptionValidation(): Unit = {
    if (validateOptions) {
      // Validate that only known cloudFiles options are provided
      val providedOptionKeys = caseInsensitiveParams.keyLowerCasedMap.keys
        .filter(_.startsWith("cloudfiles."))
        .map(_.stripPrefix("cloudfiles."))
        .toSet

      // Known names are stored without the cloudFiles prefix, so stripped, lowercased user keys
      // are compared against lowercased names.
      val unmatchedKeys = providedOptionKeys -- CloudFilesOptionsBase.validOptionKeys.map(_.toLowerCase(Locale.ROOT))

      // A leftover key is still accepted when it starts with a registered prefix, e.g.
      // cloudFiles.resourceTag.team passes via "resourcetag.".
      val unknownOptionKeys = unmatchedKeys.filter { key =>
        CloudFilesOptionsBase.validOptionPrefixes.filter(prefix => key.startsWith(prefix.toLowerCase(Locale.ROOT))).isEmpty
      }

      if (unknownOptionKeys.nonEmpty) {
        throw CloudFilesErrors.unknownOptionKeysError(unknownOptionKeys.toSeq)
      }
      // In listing mode any notification auth option is an error, and the offending keys are
      // listed.
      if (!useNotifications) {
        val providedAuthKeys = providedOptionKeys intersect CloudFilesAuthOptions.validOptionKeys
          .map(_.toLowerCase(Locale.ROOT))
        if (providedAuthKeys.nonEmpty) {
          throw CloudFilesErrors.ambiguousAuthOptionsError(providedAuthKeys.toSeq)
        }
      }
    }
  }

  /**
   * True only when the session's prefix-listing flag is on, a path is given and its type is S3Path
   * or GCSPath, or ABFSPath with the extra Azure flag also on.
   */
  def canUseNativeDirListing: Boolean = {
    try {
      val useEngineInListing =
        sqlContext.sparkSession.sessionState.conf.getConf(LIST_KEYS_WITH_PREFIX_ENABLED) &&
          isPathProvided
      useEngineInListing && (pathType match {
        case S3Path => true
        case GCSPath => true
        case ABFSPath =>
          sqlContext.sparkSession.sessionState.conf.getConf(LIST_KEYS_WITH_PREFIX_AZURE_ENABLED)
        case _ => false
      })
    } catch {
      // An UnsupportedOperationException raised while checking the path or its type turns off the
      // native listing.
      case _: UnsupportedOperationException =>
        false
    }
  }

  /**
   * Options for the file reader: every merged key except cloudFiles.* keys and the path-related
   * special keys, compared lowercase, so merged defaults such as mergeSchema and rescuedDataColumn
   * are included.
   */
  lazy val fileFormatOptions =
    caseInsensitiveParams.originalMap.filterKeys { key =>
      !key.toLowerCase(Locale.ROOT).startsWith(optionPrefix.toLowerCase(Locale.ROOT)) &&
        !specialOptions.contains(key.toLowerCase(Locale.ROOT))
    }

  def logOptions(sourceClass: String): Unit = {
    // Records one JSON event summarising the resolved options; fileFormat is wrapped in Try so a
    // missing or unknown format logs null, absent optional values become null, and isQueueProvided
    // is true only with notifications plus an explicit queue URL, name or subscription.
    recordProductEvent(
      MetricDefinitions.EVENT_CLOUD_FILES,
      Map(TagDefinitions.TAG_OP_TYPE -> "cloudFiles.options"),
      JsonUtils.toJson(
        Map(
          CLEAN_SOURCE -> cleanSource.name,
          USE_INCREMENTAL_LISTING -> useIncrementalListing,
          "isPathProvided" -> isPathProvided,
          ALLOW_OVERWRITES -> allowOverwrites,
          FETCH_PARALLELISM -> fetchParallelism.map(_.toString).orNull,
          DELETION_PARALLELISM -> deletionParallelism.map(_.toString).orNull,
          "fileFormat" -> scala.util.Try(fileFormat).toOption.map(_.getClass.getSimpleName).orNull,
          FETCH_SCALING -> fetchScaling,
          MAX_BYTES_PER_TRIGGER -> maxBytesPerTrigger.map(_.toString).orNull,
          MAX_FILES_PER_TRIGGER -> maxFilesPerTrigger.map(_.toString).orNull,
          "schemaHints" -> schemaHintsStr.orNull,
          "partitionColumns" -> partitionColumns.orNull,
          LIST_ON_START -> listOnStart,
          MAX_FILE_AGE -> maxFileAgeSec.map(_.toString).orNull,
          "readerCaseSensitive" -> baseMap.get("readerCaseSensitive").map(_.toBoolean.toString).orNull,
          "optionsType" -> getClass.getSimpleName,
          "optionsSize" -> baseMap.size,
          "cloudFilesOptionsSize" -> baseMap.count(_._1.startsWith("cloudfiles")),
          "schemaSize" -> userProvidedSchema.map(_.size.toString).orNull,
          "sourceClass" -> sourceClass,
          INCLUDE_EXISTING_FILES -> includeExistingFiles.toString,
          "userProvidedEvolutionMode" -> userProvidedEvolutionMode.map(_.name).orNull,
          "inferColumnTypes" -> inferColumnTypes.toString,
          USE_NOTIFICATIONS -> useNotifications.toString,
          "isQueueProvided" -> (useNotifications && (
            baseMap.contains(s"cloudFiles.${CloudFilesAuthOptions.QUEUE_URL}") ||
            baseMap.contains(s"cloudFiles.${CloudFilesAuthOptions.QUEUE_NAME}") ||
            baseMap.contains(s"cloudFiles.${CloudFilesAuthOptions.SUBSCRIPTION}")
          )).toString
        )
      )
    )
  }

  /**
   * With the session's cleanSource flag off, OFF is returned for any value, even an invalid one;
   * otherwise the value is matched uppercased, absent means OFF and anything but DELETE or OFF
   * throws.
   */
  def getCleanSourceModeFromString(value: Option[String]): CleanSourceMode = {
    if (!sqlContext.sparkSession.sessionState.conf.getConf(CLOUD_FILES_CLEAN_SOURCE_ENABLED)) {
      OffMode
    } else {
      value.map(_.toUpperCase(Locale.ROOT) match {
        case "DELETE" => DeleteMode
        case "OFF" => OffMode
        case _ =>
          throw CloudFilesErrors.invalidCleanSourceMode(value)
      }).getOrElse(OffMode)
    }
  }

  /**
   * The path is computed inside the helper, and None skips registration.
   */
  protected def bestEffortUCRegister(getPath: () => Option[String]): Unit =
    getPath().foreach(p => CredentialScopeSQLHelper.registerPathAccess(new Path(p)))

  /**
   * schemaLocation and path are wrapped in Try so unset values are skipped instead of failing
   * construction; option lookups guard against caseInsensitiveParams still being null.
   */
  def registerCloudFilesPathsInUCS(): Unit = {
    // Register all paths that auto loader will read / write data from to the UCCZS
    bestEffortUCRegister(() => rootSchemaLocation)
    bestEffortUCRegister(() => scala.util.Try(schemaLocation).toOption)
    bestEffortUCRegister(() => scala.util.Try(path).toOption)
    bestEffortUCRegister(() =>
      Option(caseInsensitiveParams).flatMap(_.get(s"cloudFiles.${CloudFilesOptionsBase.LOG_PATH_KEY}")))
    bestEffortUCRegister(() =>
      Option(caseInsensitiveParams).flatMap(_.get(CloudFilesOptionsBase.AVRO_SCHEMA_URL)))
    bestEffortUCRegister(() =>
      Option(caseInsensitiveParams).flatMap(_.get(CloudFilesOptionsBase.BAD_RECORDS_PATH)))
  }

  /**
   * Prefers an existing directory named by the hashCode of the source path without its trailing
   * slash; otherwise builds "schema_" followed by the hashCodes of the raw path and of
   * pathGlobFilter, joined by "_".
   */
  private def buildSchemaLocation(rootLocation: String): String = {
    // Check if a legacy schema location is available.
    val legacyFormat = new Path(rootLocation, path.toString.stripSuffix("/").hashCode.toString)
    val fs = legacyFormat.getFileSystem(sqlContext.sparkSession.sessionState.newHadoopConf())
    if (fs.exists(legacyFormat) && fs.getFileStatus(legacyFormat).isDirectory) {
      legacyFormat.toString
    } else {
      val params = caseInsensitiveParams
      // Example: a raw path whose hashCode is 12345 and no glob filter gives <root>/schema_12345_,
      // the missing filter contributing an empty string.
      val components = Seq(
        // The raw path
        Some(rawPath.toString),
        // The optional path glob filter
        params.get(FileIndexOptions.PATH_GLOB_FILTER)
      )
      // "schema_" followed by the hashes of the components
      val suffix = "schema_" + components.map(_.map(_.hashCode).getOrElse("")).mkString("_")
      new Path(rootLocation, suffix).toString
    }
  }

  def rootSchemaLocation: Option[String] =
    sqlContext.sparkSession.sessionState.conf.getConf(CLOUD_FILES_ROOT_SCHEMA_LOCATION)

  /**
   * An explicit cloudFiles.schemaLocation wins; otherwise a session root location yields a derived
   * subdirectory, and with neither the required-option lookup runs with the help text.
   */
  def schemaLocation: String = {
    val help = "Please provide a schema location using `cloudFiles.schemaLocation` for storing inferred schema " +
      "and supporting schema evolution."
    if (optionProvided(SCHEMA_LOCATION)) {
      getRequiredStringOption(SCHEMA_LOCATION, help)
    } else {
      // Try resolving the schema location with the rootSchemaLocation if available.
      rootSchemaLocation match {
        case None => getRequiredStringOption(SCHEMA_LOCATION, help)
        case Some(s) => buildSchemaLocation(s)
      }
    }
  }

  def useIncrementalListing: String = {
    // WASB paths always get FALSE, logging the warning on every call, regardless of the option.
    if (isPathProvided && pathType == WASBPath) {
      logWarning("Incremental listing is disabled for WASB; using full directory listing instead.")
      IncrementalListingMode.FALSE
    } else {
      // Matched ignoring case against true, false and auto, but returned as typed, so "TRUE" comes
      // back uppercase.
      getOption[String](USE_INCREMENTAL_LISTING, USE_INCREMENTAL_LISTING_DEFAULT, _.toString,
        r => IncrementalListingMode.ALL_OPTIONS.exists(r.equalsIgnoreCase(_)),
        "needs to be either: " + IncrementalListingMode.ALL_OPTIONS.mkString(", "))
    }
  }

  /**
   * The default comes from overrides: "false" for options version 0, "true" otherwise.
   */
  def includeExistingFiles: Boolean = getOption[Boolean](
    INCLUDE_EXISTING_FILES, overrides.INCLUDE_EXISTING_FILES_DEFAULT, _.toBoolean,
    _ => true, "needs to be a boolean")

  /**
   * An unparseable string turns into Some(null), which the check rejects; absent gives None.
   */
  def backfillInterval: Option[org.apache.spark.unsafe.types.CalendarInterval] =
    getOption[Option[org.apache.spark.unsafe.types.CalendarInterval]](
    BACKFILL_INTERVAL, null,
    options => Option(options).map(s =>
      org.apache.spark.sql.catalyst.util.IntervalUtils.safeStringToInterval(UTF8String.fromString(s))),
    r => !r.contains(null),
    "needs to be a valid calendar interval string")

  /**
   * The time the overrides object was created, unless a timestamp was passed to it.
   */
  def streamStartTimestampMillis: Long = overrides.streamStartTimestamp

  // Last statement of the constructor, so every val above is resolved before unknown and auth keys
  // are checked.
  performOptionValidation()
}

/**
 * Option names and their defaults, mostly strings, plus the keys and prefixes that validation
 * accepts.
 */
object CloudFilesOptionsBase extends DataSourceOptions {
  // Constant strings for options
  val ALLOW_OVERWRITES = newOption("allowOverwrites")
  val ALLOW_OVERWRITES_DEFAULT = "false"
  val BACKFILL_INTERVAL = newOption("backfillInterval")
  val CLEAN_SOURCE = newOption("cleanSource")
  val CLEAN_SOURCE_RETENTION_DURATION = newOption("cleanSource.retentionDuration")
  val CLEAN_SOURCE_RETENTION_DURATION_DEFAULT = "30 days"
  val EMPTY_JSON = "{}"
  val FILE_FORMAT_KEY = newOption("format")
  val INCLUDE_EXISTING_FILES = newOption("includeExistingFiles")
  val INFER_COLUMN_TYPES = newOption("inferColumnTypes")
  val INFER_COLUMN_TYPES_DEFAULT = "false"
  val LIST_ON_START = newOption("listOnStart")
  val LIST_ON_START_DEFAULT = "false"
  val LOG_PATH_KEY = newOption("logPath")
  val MAX_BYTES_PER_TRIGGER = newOption("maxBytesPerTrigger")
  val MAX_FETCH_WAIT_TIME_SECONDS_LIMIT = 20
  val MAX_FILE_AGE = newOption("maxFileAge")
  /**
   * Seven days in seconds, "604800".
   */
  val MAX_FILE_AGE_DEFAULT = TimeUnit.DAYS.toSeconds(7).toString
  val MAX_FILES_PER_TRIGGER = newOption("maxFilesPerTrigger")
  val MAX_FILES_PER_TRIGGER_DEFAULT = "1000"
  val MAX_MESSAGES_PER_FETCH = newOption("maxMessagesPerFetch")
  val MAX_MESSAGES_PER_FETCH_DEFAULT = "10"
  val MAX_MESSAGES_PER_FETCH_LIMIT = 10
  val PARTITION_COLUMNS = newOption("partitionColumns")
  val PATH_KEY = "path"
  val PATH_REWRITES_KEY = newOption("pathRewrites")
  val QUEUE_FETCH_INTERVAL = newOption("queueFetchInterval")
  val QUEUE_FETCH_INTERVAL_DEFAULT = "5s"
  val QUEUE_FLUSH_TIMEOUT = newOption("triggerOnceQueueFlushTimeout")
  val QUEUE_FLUSH_TIMEOUT_DEFAULT = "60s"
  val RESCUED_DATA_COLUMN = newOption("rescuedDataColumn")
  val RESCUED_DATA_COLUMN_DEFAULT = "_rescued_data"
  val RESOURCE_SUFFIX = newOption("resourceSuffix")
  val SCHEMA_EVOLUTION_MODE = newOption("schemaEvolutionMode")
  val SCHEMA_LOCATION = newOption("schemaLocation")
  val SCHEMA_HINTS = newOption("schemaHints")
  val STRICT_GLOBBER = newOption("useStrictGlobber")
  val STRICT_GLOBBER_DEFAULT = "false"
  val USE_INCREMENTAL_LISTING = newOption("useIncrementalListing")
  val USE_INCREMENTAL_LISTING_DEFAULT = IncrementalListingMode.AUTO
  val USE_NOTIFICATIONS = newOption("useNotifications")
  val VALIDATE_OPTIONS = newOption("validateOptions")
  val FETCH_SCALING = newOption("fetchScaling")
  val FETCH_SCALING_DEFAULT = "fixed"

  val AVRO_SCHEMA_URL = "avroSchemaUrl"
  val BAD_RECORDS_PATH = "badRecordsPath"
  val CLOUD_QUEUE_CAPACITY = newOption("cloudQueueCapacity")
  val CLOUD_QUEUE_CAPACITY_DEFAULT = "120000"
  val CLEAN_SOURCE_INTERVAL = newOption("cleanSource.interval")
  val CLEAN_SOURCE_INTERVAL_DEFAULT = "1 hour"
  val CLEAN_SOURCE_BATCH_SIZE = newOption("cleanSource.batchSize")
  /**
   * An Int rather than a string, converted with toString where it is read.
   */
  val CLEAN_SOURCE_BATCH_SIZE_DEFAULT = 500
  val DELETION_BATCH_SIZE = newOption("deletionBatchSize")
  val DELETION_BATCH_SIZE_DEFAULT = "80"
  val DELETION_ERROR_RETRIES = newOption("deletionErrorRetries")
  val DELETION_ERROR_RETRIES_DEFAULT = "4"
  val DELETION_PARALLELISM = newOption("deletionParallelism")
  val DELETION_PARALLELISM_DEFAULT = "8"
  val DELETER_QUEUE_CAPACITY = newOption("deleterQueueCapacity")
  val DELETION_TIMEOUT_MS = newOption("deletionTimeoutMs")
  val DELETION_TIMEOUT_MS_DEFAULT = "5000"
  val EVENT_CLEANUP_INTERVAL = newOption("eventCleanupInterval")
  val EVENT_CLEANUP_INTERVAL_DEFAULT = "10m"
  val FETCH_PARALLELISM = newOption("fetchParallelism")
  val FETCHER_QUEUE_CAPACITY = newOption("fetcherQueueCapacity")
  val FILE_CLEANUP_BUFFER_SIZE = newOption("fileCleanupBufferSize")
  val IGNORE_DIR_RENAMES = newOption("ignoreDirRenames")
  val IGNORE_DIR_RENAMES_DEFAULT = "false"
  val INCLUDE_DELETE_EVENTS = newOption("includeDeleteEvents")
  val INCLUDE_DELETE_EVENTS_DEFAULT = "false"
  val MAX_WRITE_BUFFER_SIZE = newOption("maxWriteBufferSize")
  /**
   * The trailing dot makes this a prefix: any cloudFiles.resourceTag.<name> key passes validation.
   */
  val RESOURCE_TAG_PREFIX = newOption("resourceTag") + "."
  val ROCKS_DB_COMPRESSION_TYPE = newOption("rocksDbCompression")
  val ROCKS_DB_COMPRESSION_TYPE_DEFAULT = "snappy"
  val STARTUP_DELAY_MS = newOption("startupDelayMs")
  val STARTUP_DELAY_MS_DEFAULT = "60000"
  val TXN_BATCH_SIZE = newOption("txnBatchSize")
  val TXN_BATCH_SIZE_DEFAULT = "500"
  val VISIBILITY_TIMEOUT = newOption("visibilityTimeout")
  val VISIBILITY_TIMEOUT_DEFAULT = "300"

  // Constants for options used for schema inference
  val INFER_SCHEMA = "inferSchema"
  val INFER_SCHEMA_DEFAULT = "true"

  /**
   * Stored without "cloudFiles.", matching the stripped keys in performOptionValidation; auth
   * option keys are appended so notification setups pass.
   */
  val validOptionKeys: Set[String] = Set(
    FILE_FORMAT_KEY,
    LOG_PATH_KEY,
    MAX_BYTES_PER_TRIGGER,
    MAX_FILES_PER_TRIGGER,
    ALLOW_OVERWRITES,
    VALIDATE_OPTIONS,
    USE_NOTIFICATIONS,
    RESOURCE_SUFFIX,
    PARTITION_COLUMNS,
    INCLUDE_EXISTING_FILES,
    LIST_ON_START,

    INFER_SCHEMA,
    SCHEMA_HINTS,
    INFER_COLUMN_TYPES,
    SCHEMA_LOCATION,
    RESCUED_DATA_COLUMN,
    SCHEMA_EVOLUTION_MODE,
    MAX_FILE_AGE,
    CLEAN_SOURCE,
    CLEAN_SOURCE_RETENTION_DURATION,
    EVENT_CLEANUP_INTERVAL,
    PATH_REWRITES_KEY,
    BACKFILL_INTERVAL,
    USE_INCREMENTAL_LISTING,
    STRICT_GLOBBER,
    QUEUE_FETCH_INTERVAL,
    QUEUE_FLUSH_TIMEOUT,
    VISIBILITY_TIMEOUT,
    MAX_WRITE_BUFFER_SIZE,
    DELETION_ERROR_RETRIES,
    DELETION_PARALLELISM,
    DELETION_TIMEOUT_MS,
    FETCH_PARALLELISM,
    DELETION_BATCH_SIZE,
    FETCHER_QUEUE_CAPACITY,
    DELETER_QUEUE_CAPACITY,
    STARTUP_DELAY_MS,
    CLOUD_QUEUE_CAPACITY,
    IGNORE_DIR_RENAMES,
    INCLUDE_DELETE_EVENTS,
    ROCKS_DB_COMPRESSION_TYPE,
    CLEAN_SOURCE_INTERVAL,
    CLEAN_SOURCE_BATCH_SIZE,
    FETCH_SCALING
  ) ++ CloudFilesAuthOptions.validOptionKeys

  // Option keys starting with one of these prefixes are accepted as well
  val validOptionPrefixes: Set[String] = Set(
    RESOURCE_TAG_PREFIX
  )
}
