/*
 * Turns file-reading table-valued functions and ReadFiles nodes into concrete logical plans during
 * analysis. The rewrite method matches resolved function calls by the lowercased last part of
 * their name. cloud_files and cloud_files_snapshot parse literal arguments into an option map, and
 * read_files supplies its already resolved input; both paths go through rewriteInternal. For batch
 * reads, rewriteInternal samples files, detects the format when none is given, fixes the schema
 * and wraps a file index in a LogicalRelation; for streaming reads it builds a StreamingRelation.
 * cloud_files_state reads a RocksDB state table and merges each key's stored event bytes into a
 * single file record.
 */
package com.nortevik.sql.cloudfiles

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.TrustedFunctions
import com.nortevik.sql.cloudfiles.CloudFilesAnalysis._
import com.nortevik.sql.cloudfiles.errors.CloudFilesErrors
import com.nortevik.sql.cloudfiles.options.CloudFilesBatchTVFOptions
import com.nortevik.sql.cloudfiles.options.CloudFilesOptionsBase
import com.nortevik.sql.cloudfiles.options._
import com.nortevik.sql.cloudfiles.utils.SchemaInferenceUtils._
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.rocksdb.RocksDBUnsafeTable
import com.nortevik.sql.rocksdb.serde.Constants
import com.nortevik.sql.rocksdb.serde.EventRecord
import com.nortevik.sql.rocksdb.serde.EventRecordSerializer
import com.nortevik.sql.rocksdb.serde.FileEvent
import com.nortevik.unity.CredentialScopeSQLHelper
import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.sql._
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.catalyst.QueryPlanningTrackerEdge._
import org.apache.spark.sql.catalyst.analysis.UnresolvedTableValuedFunction
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.StructTypeEdge._
import org.apache.spark.sql.util.CaseInsensitiveStringMap
import org.apache.spark.unsafe.types.UTF8String

import java.util.Locale
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try
import scala.util.control.NonFatal
import org.apache.hadoop.fs.FileStatus
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.execution.datasources
import org.apache.spark.sql.execution.datasources.DataSource
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.execution.streaming.StreamingRelation

/**
 * Analyzer rule holding the session, which it uses to build options, sample files and create
 * DataFrames for the state query.
 */
case class CloudFilesAnalysis(spark: SparkSession) extends DatabricksEdgeRule[LogicalPlan] {

  override def isEnabled: Boolean = true

  /**
   * A user-supplied schema always wins; inference runs only without one. Either result then goes
   * through the rescued-data-column step, and the partition-column check runs against that final
   * schema.
   */
  private def determineSchema(
      options: CloudFilesBatchTVFOptions,
      userSpecifiedSchema: Option[StructType],
      fileIndexOpt: Option[CloudFilesFileIndexBase]
  ): StructType = {
    val sqlContext = spark.sqlContext
    val baseSchema = userSpecifiedSchema.getOrElse {
      checkAndInferSchema(sqlContext, options, fileIndexOpt)
    }
    val finalSchema = addRescuedDataColumnIfNeeded(sqlContext, options, baseSchema)
    checkPartitionColumnInSchema(sqlContext, options, finalSchema)
    finalSchema
  }

  /**
   * Each file votes with one extension. For example, a.json and b.json.gz give {json} and return
   * "json", because gz is unsupported and the second-to-last part is used instead. a.csv and
   * b.json give {csv, json} and throw with "[csv, json]".
   */
  private def detectFileFormat(files: Seq[FileStatus], rawPath: String): String = {

    // Detection succeeds only when all sampled files share a single supported extension.
    if (files.isEmpty) {
      throw CloudFilesErrors.emptyDirForSchemaInference(rawPath)
    }

    // Lowercase extension keys mapped to reader format names: txt maps to text, and several
    // document and image extensions all map to binaryFile.
    val extensionToFormat = CaseInsensitiveMap(
      Map(
        "avro" -> "avro",
        "csv" -> "csv",
        "json" -> "json",
        "orc" -> "orc",
        "parquet" -> "parquet",
        "txt" -> "text",
        "bin" -> "binaryFile",
        "pdf" -> "binaryFile",
        "png" -> "binaryFile",
        "jpg" -> "binaryFile",
        "jpeg" -> "binaryFile",
        "gif" -> "binaryFile",
        "bmp" -> "binaryFile"
      )
    )

    def isSupportedExtension(extension: String): Boolean =
      extensionToFormat.contains(extension)

    // Only reached after the caller has checked the extension with isSupportedExtension, so the
    // assert documents that precondition.
    def convertToValidFormat(extension: String): String = {
      assert(
        extensionToFormat.contains(extension),
        s"Could not find a valid file format for extension: [.$extension]."
      )
      extensionToFormat(extension)
    }

    // Collect the file extensions
    val extensionSet = files
      .map { file =>
        // Locale.ROOT keeps lowercasing independent of the JVM default locale. A name without a
        // dot splits into one part and contributes no extension.
        val parts = file.getPath.getName.toLowerCase(Locale.ROOT).split("\\.")
        parts.size match {
          // File without any extension
          case 1 => None
          // Simple file extension, e.g. abc.json
          case 2 => Some(parts.last)
          // General case where there's more than one, possibilities are for composite extensions:
          //   1. Serialization + compression. Eg. .json.gz, .csv.lz4
          //   2. Serialization + encryption, Eg. .parquet.encrypted
          case _ =>
            val last = parts.last
            val secondLast = parts(parts.length - 2)
            if (isSupportedExtension(last)) {
              Some(last)
            } else if (isSupportedExtension(secondLast)) {
              Some(secondLast)
            } else {
              // In this case, none of the extensions are supported, we fall back on using the last
              // one for the errors.
              Some(last)
            }
        }
      }
      .collect { case Some(extension) => extension }
      .toSet

    // All sampled files with an extension must agree on one supported extension; files without any
    // suffix are ignored in this vote.
    if (extensionSet.size == 1 && !extensionSet.head.isEmpty && isSupportedExtension(
        extensionSet.head
      )) {
      val supportedExtension = extensionSet.head
      val detectedFormat = convertToValidFormat(supportedExtension)
      logInfo(
        s"Successfully detected the source file format: '$detectedFormat' from " +
        s"${files.size} sampled files."
      )
      detectedFormat
    } else {
      // An empty set means no sampled file had a suffix; otherwise every distinct extension seen,
      // including unsupported ones, appears in the error.
      val formattedExtensionString = if (extensionSet.isEmpty || extensionSet.head.isEmpty) {
        "no format suffixes"
      } else {
        extensionSet.mkString("[", ", ", "]")
      }
      throw CloudFilesErrors.unableToDetectFileFormat(files.size, formattedExtensionString)
    }
  }

  /**
   * Accepts (path), (path, format) or (path, format, map(...)), all as string literals. For
   * example, cloud_files('/d', 'json', map('header', 'true')) yields path -> /d, cloudFiles.format
   * -> json, header -> true. Map entries are appended last, so a map key equal to path or
   * cloudFiles.format replaces the positional value.
   */
  private def rewriteCloudFiles(
      f: UnresolvedTableValuedFunction,
      isStreaming: Boolean,
      limitOpt: Option[Int]): LogicalPlan = {
    // We pass through cloud_files for streaming if the proper config isn't enabled.
    if (isStreaming && !conf.getConf(DatabricksSQLConf.CLOUD_FILES_SQL_API)) return f
    def incorrectSQLParams(params: Seq[Expression]): Throwable = {
      val formatParams = params.map(_.sql).mkString("[", ", ", "]")
      CloudFilesErrors.incorrectSQLParams(formatParams)
    }

    // Any other argument shape, or a map entry whose key or value is not a string literal, raises
    // the incorrect-parameters error listing the offending expressions.
    val options: Map[String, String] = f.functionArgs match {
      case Seq(Literal(path: UTF8String, _), Literal(format: UTF8String, _),
      formatOptions: CreateMap) =>
        val sourceOptionMap = formatOptions.keys.zip(formatOptions.values).map {
          case (key: Literal, value: Literal) if key.dataType == StringType && value.dataType == StringType =>
            (key.toString, value.toString)
          case (key, value) => throw incorrectSQLParams(Seq(key, value))
        }.toMap
        Map("path" -> path.toString, CLOUD_FILES_FORMAT_OPTION_KEY -> format.toString) ++ sourceOptionMap
      case Seq(Literal(path: UTF8String, _), Literal(format: UTF8String, _)) =>
        Map("path" -> path.toString, CLOUD_FILES_FORMAT_OPTION_KEY -> format.toString)
      case Seq(Literal(path: UTF8String, _)) =>
        Map("path" -> path.toString)
      case seq => throw incorrectSQLParams(seq)
    }

    rewriteInternal(
      functionName = if (isStreaming) CLOUD_FILES else CLOUD_FILES_SNAPSHOT,
      rawOptions = options,
      isStreaming = isStreaming,
      limitOpt = limitOpt)
  }

  /**
   * read_files supplies its options and streaming flag from the node itself, so only the limit is
   * computed here.
   */
  private def rewriteReadFiles(readFiles: ReadFiles, limitOpt: Option[Int]): LogicalPlan = {
    rewriteInternal(
      functionName = READ_FILES,
      rawOptions = readFiles.resolvedUserInput,
      isStreaming = readFiles.isStreaming,
      limitOpt = limitOpt)
  }

  /**
   * Internal method shared by rewriteCloudFiles and rewriteReadFiles to build the plan for the
   * given options.
   */
  private def rewriteInternal(
      functionName: String,
      rawOptions: Map[String, String],
      isStreaming: Boolean,
      limitOpt: Option[Int]): LogicalPlan = {
    // The schema option is looked up case-insensitively and parsed as a schema string. It is then
    // removed from the reader options on the next lines, so it travels only as
    // userSpecifiedSchema.
    val userSpecifiedSchema = CaseInsensitiveMap(rawOptions)
      .get("schema")
      .map(ss => ExprUtils.evalSchemaExpr(Literal(UTF8String.fromString(ss))))
    val cleanedOptions = rawOptions.filterKeys(_.toLowerCase(Locale.ROOT) != "schema")
    // Checked on the raw options case-insensitively, so any casing of cloudFiles.format counts as
    // provided.
    val fileFormatNotProvided =
      !CaseInsensitiveMap(rawOptions).contains(CLOUD_FILES_FORMAT_OPTION_KEY)

    // This anonymous options instance is only used to get the path type for the query metric.
    val cloudFilesOptions = new CloudFilesOptionsBase(spark.sqlContext, cleanedOptions, userSpecifiedSchema) {}
    recordQueryMetric(
      functionName,
      cloudFilesOptions.pathType,
      if (isStreaming) "streaming" else "batch")
    if (!isStreaming) {
      // Declared var because it is rebuilt with the detected format; createFileIndex reads it when
      // called, so it sees the rebuilt value.
      var options = new CloudFilesBatchTVFOptions(spark.sqlContext,
        cleanedOptions,
        userSpecifiedSchema)
      val readData =
        // The limit is passed to sampling as well as used for trimming below.
        sampleData(spark, options, limitOpt = limitOpt).map(_.toFileStatus)
      if (fileFormatNotProvided) {
        val detectedFileFormat = detectFileFormat(readData, options.rawPath)
        options = new CloudFilesBatchTVFOptions(spark.sqlContext,
          cleanedOptions + (CLOUD_FILES_FORMAT_OPTION_KEY -> detectedFileFormat),
          userSpecifiedSchema)
      }
      def createFileIndex(files: Seq[FileStatus]): CloudFilesBatchTVFFileIndex = {
        new CloudFilesBatchTVFFileIndex(
          spark,
          Some(new Path(options.path)),
          files.map(datasources.SerializableFileStatus.fromStatus),
          options,
          userSpecifiedSchema,
          options.partitionColumns
        )
      }
      // The schema is determined from all sampled files before the limit trims them, so inference
      // does not depend on which files are kept.
      val finalSchema = determineSchema(options, userSpecifiedSchema, Some(createFileIndex(readData)))
      // With a limit, the largest files by length are kept. For sizes 10, 50 and 30 with limit 2,
      // the index gets the 50 and 30 files.
      val finalReadData = limitOpt.map { limit =>
        readData.sortBy(-_.getLen).take(limit)
      }.getOrElse(readData)
      val fileIndex = createFileIndex(finalReadData)
      // Under this config, partition columns the index found beyond the final schema are pruned;
      // the result is cast back to the batch index type.
      val updatedFileIndex =
        if (spark.sessionState.conf.getConf(
          DatabricksSQLConf.TVF_READ_FILES_FILTER_PARTITION_SCHEMA_ENABLED
        )) {
          pruneExtraPartitionColumnsInsideFileIndexIfNeeded(
            spark,
            fileIndex,
            finalSchema
          ).asInstanceOf[CloudFilesBatchTVFFileIndex]
        } else {
          fileIndex
        }
      options.logOptions(getClass.getSimpleName)
      // The relation uses the possibly pruned index's partition schema together with the data
      // schema fixed above.
      LogicalRelation(
        relation = HadoopFsRelation(
          location = updatedFileIndex,
          partitionSchema = updatedFileIndex.partitionSchema,
          dataSchema = finalSchema,
          bucketSpec = None,
          fileFormat = options.fileFormat,
          options = options.fileFormatOptions
        )(spark)
      )
    } else {
      // Streaming also samples the path once to detect a missing format, then passes the detected
      // format on as an ordinary option.
      val allOptions = if (fileFormatNotProvided) {
        val cloudFilesOptions = new CloudFilesOptionsBase(spark.sqlContext,
          cleanedOptions,
          userSpecifiedSchema) {}
        cloudFilesOptions.logOptions(getClass.getSimpleName)
        val readData = sampleData(spark, cloudFilesOptions).map(_.toFileStatus)
        val detectedFileFormat = detectFileFormat(readData, cloudFilesOptions.rawPath)
        cleanedOptions + (CLOUD_FILES_FORMAT_OPTION_KEY -> detectedFileFormat)
      } else {
        cleanedOptions
      }
      val v1DataSource = DataSource(
        spark,
        "cloudFiles",
        userSpecifiedSchema = userSpecifiedSchema,
        options = allOptions
      )
      // The v1 data source is resolved later by the streaming machinery rather than here.
      StreamingRelation(v1DataSource)
    }
  }

  /**
   * Accepts (path), (path, 'latest'), (path, numeric string) or (path, int). 'latest' is treated
   * like no version, and an integer or numeric string becomes the version option read as a Long.
   * Access to the path is registered before the state table is opened.
   */
  private def rewriteCloudFilesState(f: UnresolvedTableValuedFunction): LogicalPlan = {
    import spark.sqlContext.implicits._

    // Raises the error itself, with the parameters rendered as SQL in brackets.
    def incorrectStateSQLParams(params: Seq[Expression]): Throwable = {
      throw new SparkIllegalArgumentException(
        "_LEGACY_ERROR_TEMP_DBR_0124",
        Map("params" -> s"${params.map(_.sql).mkString("[", ", ", "]")}")
      )
    }

    // Types each raw column with the field type from the RocksDB table schema; a name not in that
    // schema throws.
    def buildAttribute(name: String): AttributeReference = {
      val typ = RocksDBUnsafeTable.schema.fields(
        RocksDBUnsafeTable.schema.getFieldIndex(name).getOrElse {
          throw new IllegalArgumentException(s"Unrecognized field $name")
        }
      ).dataType
      AttributeReference(name, typ)()
    }

    // Casts a column by name, with an optional alias
    def sqlCast(columnName: String, t: DataType, alias: Option[String] = None): Column = {
      val resolvedAlias = alias.getOrElse(columnName)
      if (t == TimestampType) {
        // We treat this value as millis from epoch
        functions.expr(s"timestamp_millis(CAST($columnName AS BIGINT)) AS $resolvedAlias")
      } else {
        functions.expr(s"CAST($columnName AS ${t.sql}) AS $resolvedAlias")
      }
    }

    val options: Map[String, String] = f.functionArgs match {
      case Seq(Literal(path, StringType)) =>
        Map("path" -> path.toString)
      case Seq(Literal(path, StringType), Literal(v, StringType)) if v.toString == "latest" =>
        Map("path" -> path.toString)
      case Seq(Literal(path, StringType), Literal(version, StringType))
        if Try(version.toString.toInt).isSuccess =>
        Map("path" -> path.toString, "version" -> version.toString)
      case Seq(Literal(path, StringType), Literal(version, IntegerType)) =>
        Map("path" -> path.toString, "version" -> version.toString)
      case seq => throw incorrectStateSQLParams(seq)
    }

    CredentialScopeSQLHelper.registerPathAccess(new Path(options("path")))
    val path = options("path")

    // Reads the state stored at the given path, optionally at a given version
    val table = new RocksDBUnsafeTable(spark, path, options.get("version").map(_.toLong))
    val rawAttributes = Seq(
      buildAttribute("key"),
      buildAttribute("value"),
      buildAttribute("_metadata")
    )

    // Wraps the state table as a v2 relation with no catalog or identifier, exposing key, value
    // and _metadata.
    val rawRelation = DataSourceV2Relation(
      table = table,
      output = rawAttributes,
      catalog = None,
      identifier = None,
      options = new CaseInsensitiveStringMap(Map[String, String]().asJava)
    )
    // Only these event types survive the filter applied to the merged records.
    val typesToPreserve = Seq(
      FileEvent.CREATE_EVENT,
      FileEvent.BACKFILL_EVENT,
      FileEvent.RENAME_EVENT,
      FileEvent.COMPLETE_EVENT
    )
    val inputDf = Dataset.ofRows(spark, rawRelation)

    // Groups all stored values of a key together with their file modification time, cast to double
    // as field t.
    val groupedDf = inputDf
      .groupBy($"key")
      .agg(
        functions
          .collect_list(
            functions.struct(
              $"value",
              sqlCast("_metadata.file_modification_time", DoubleType, Some("t"))
            )
          )
          .as("values_and_times")
      )

    // Merges one key's values into an EventRecord, or returns None when the merged bytes fail to
    // deserialize.
    val merge = TrustedFunctions.trustedUdf[Option[EventRecord], Seq[Row]]((valuesAndMetadata: Seq[Row]) => {
      // Sort in ascending order based on file modification time
      val sorted = valuesAndMetadata.sortBy(_.getDouble(1))
      val justValues = sorted.map(_.getAs[Array[Byte]](0))

      // Join the values into one byte array, separated by the byte 126. The chain starts over
      // when the previous value was JSON, or when the new value is JSON or custom Kryo (an empty
      // value counts as custom Kryo).
      val buffer = ArrayBuffer[Array[Byte]]()
      // Starting from the JSON version byte means the first value always begins a fresh chain. For
      // example, with version bytes JSON, A, B (neither JSON nor custom Kryo), the buffer ends as
      // [A, B] and yields A, 126, B.
      var previousVersion = Constants.VERSION_BYTE_JSON
      justValues.foreach { value =>
        val newVersion = value.headOption.getOrElse(Constants.VERSION_BYTE_KRYO_CUSTOM)
        if (previousVersion == Constants.VERSION_BYTE_JSON
          || newVersion == Constants.VERSION_BYTE_JSON
          || newVersion == Constants.VERSION_BYTE_KRYO_CUSTOM) {
          buffer.clear()
        }
        previousVersion = newVersion
        buffer += value
      }

      // The buffer is non-empty whenever the group has a value, because every iteration appends
      // after any clear.
      val combinedValues = buffer.reduceLeft((x, y) => x ++ Array[Byte](126) ++ y)

      try {
        EventRecordSerializer.deserialize(combinedValues)
      } catch {
        // A failed parse yields a null record; the isin filter then evaluates to null and drops
        // that row.
        case NonFatal(_) =>
          None
      }
    })

    // Try to parse out the values in the group
    val parsedDf = groupedDf
      .select($"key".as("path"), merge($"values_and_times").as("record"))

    // Keep only create, backfill, rename and complete events
    val filteredDf = parsedDf.where($"record.eventTypeByte".isin(typesToPreserve: _*))

    // Flatten the relevant fields, and compute the discovery/commit/archive times
    val schematizedDf = filteredDf.select(
      $"path",
      $"record.size".as("size"),
      $"record.eventTime".as("create_time"),
      ($"record.discoveryTimeDelta" + $"record.eventTime").as("discovery_time"),
      ($"record.commitTimeDelta" + $"record.eventTime").as("commit_time"),
      ($"record.deletionEndTimeDelta" + $"record.eventTime").as("archive_time")
    )

    // Convert the timestamps to timestamp types
    val finalDf = schematizedDf.select(
      sqlCast("path", StringType),
      $"size",
      sqlCast("create_time", TimestampType),
      sqlCast("discovery_time", TimestampType),
      sqlCast("commit_time", TimestampType),
      sqlCast("archive_time", TimestampType)
    )

    // Returns the analyzed plan of the built DataFrame, so the replacement is already resolved.
    finalDf.queryExecution.analyzed
  }

  /**
   * Only when the optimize-limit config is on. It searches the whole plan for the first Limit
   * whose child is a Project directly over this function node, compared by equality. For example,
   * SELECT * FROM read_files(...) LIMIT 10 gives Some(10).
   */
  private def getLimitOpt(plan: LogicalPlan, functionPlan: LogicalPlan): Option[Int] = {
    val optimizeLimitEnabled = conf.getConf(DatabricksSQLConf.TVF_READ_FILES_OPTIMIZE_LIMIT)
    if (optimizeLimitEnabled) {
      plan.collectFirst {
        // A limit directly over a projection of the function
        case Limit(IntegerLiteral(limit), Project(_, child)) if child == functionPlan =>
          limit
      }
    } else {
      None
    }
  }

  /**
   * Works bottom-up; function calls with unresolved arguments wait for a later pass, and unknown
   * function names are left untouched. ReadFiles nodes are rewritten without that
   * resolved-arguments check.
   */
  override def rewrite(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUp {
    // Only rewrite once all function arguments are resolved
    case f: UnresolvedTableValuedFunction if f.expressions.forall(_.resolved) =>
      f.name.last.toLowerCase(Locale.ROOT) match {
        case CLOUD_FILES_STATE => rewriteCloudFilesState(f)
        case CLOUD_FILES =>
          rewriteCloudFiles(f, isStreaming = true, limitOpt = None)
        case CLOUD_FILES_SNAPSHOT =>
          rewriteCloudFiles(f, isStreaming = false, getLimitOpt(plan, f))
        case _ => f
      }
    case r: ReadFiles =>
      rewriteReadFiles(r, getLimitOpt(plan, r))
  }

  /**
   * Records the function name with a value such as "source_s3: batch", joining the source tag and
   * operations with ": ".
   */
  private def recordQueryMetric(
      functionName: String,
      path: CloudObjectStorePath,
      operations: String*): Unit = {
    val source = path match {
      case S3Path => "source_s3"
      case WASBPath => "source_wasb"
      case ABFSPath => "source_abfs"
      case ADLPath => "source_adl"
      case GCSPath => "source_gcsp"
      case LocalPath => "source_local"
      case DBFSV1Path => "source_dbfsv1"
      case IDBFSPath => "source_idbfs"
      case _ => "source_unknown"
    }
    QueryPlanningTracker.recordStringMetric(functionName, (source +: operations.toArray).mkString(": "))
  }
}

/**
 * Function names are compared against the lowercased last part of the called name.
 */
object CloudFilesAnalysis {
  val CLOUD_FILES_SOURCE_NAME = "cloudFiles"
  // Function names
  val CLOUD_FILES = "cloud_files"
  val CLOUD_FILES_STATE = "cloud_files_state"
  val CLOUD_FILES_SNAPSHOT = "cloud_files_snapshot"
  val READ_FILES = "read_files"
  /**
   * Option key for the reader format; its absence triggers format detection.
   */
  val CLOUD_FILES_FORMAT_OPTION_KEY = "cloudFiles.format"
}
