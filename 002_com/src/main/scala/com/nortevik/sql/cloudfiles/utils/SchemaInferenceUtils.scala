package com.nortevik.sql.cloudfiles.utils

import java.util.Locale

import scala.util.control.NonFatal

import com.nortevik.spark.util.{MetricDefinitions, SparkDatabricksProgressReporter, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.cloudfiles.{CloudFilesBatchTVFFileIndex, CloudFilesFileIndexBase, PersistedSchema, SchemaLog}
import com.nortevik.sql.cloudfiles.errors.CloudFilesErrors
import com.nortevik.sql.cloudfiles.options.{CloudFilesBatchTVFOptions, CloudFilesOptionsBase}
import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging
import com.nortevik.sql.transaction.tahoe.{DeltaTableUtils, SerializableFileStatus}
import com.nortevik.sql.transaction.tahoe.schema.{SchemaMergingUtils, SchemaUtils}
import com.nortevik.sql.transaction.tahoe.util.{DeltaFileOperations, JsonUtils}
import com.google.common.cache.{Cache, CacheBuilder}
import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.{SQLContext, SparkSession}
import org.apache.spark.sql.catalyst.expressions.ExprUtils
import org.apache.spark.sql.catalyst.expressions.ExprUtilsEdge._
import org.apache.spark.sql.catalyst.plans.logical.QualifiedColType
import org.apache.spark.sql.catalyst.util.UnknownFieldException
import org.apache.spark.sql.execution.datasources.{DataSource, FileFormat, PartitioningUtils}
import org.apache.spark.sql.execution.datasources.DataSourceEdge._
import org.apache.spark.sql.execution.datasources.binaryfile.BinaryFileFormat
import org.apache.spark.sql.execution.datasources.csv.CSVFileFormat
import org.apache.spark.sql.execution.datasources.{PathFilterFactory, SerializableFileStatus => SparkSerializableFileStatus, TextBasedFileFormat}
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.text.TextFileFormat
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.StructTypeEdge._

object SchemaInferenceUtils extends StructuredStreamingIdAwareLogging {
  /**
   * Built once on first use. Expiration and size are read from the conf passed at that time, and
   * later conf changes do not affect the existing cache.
   */
  private var _readFilesTVFSchemaCache: Cache[String, Option[InferSchemaResult]] = null

  /**
   * The object lock ensures that concurrent first callers build only one cache.
   */
  private[cloudfiles] def getOrCreateReadFilesTVFSchemaCache(
      conf: SQLConf): Cache[String, Option[InferSchemaResult]] = synchronized {
    if (_readFilesTVFSchemaCache == null) {
      val expirationTimeInMinutes = conf.getConf(
        DatabricksSQLConf.TVF_READ_FILES_SCHEMA_CACHE_EXPIRATION_TIME_IN_MINUTES)
      val maxSize = conf.getConf(DatabricksSQLConf.TVF_READ_FILES_SCHEMA_CACHE_MAX_SIZE)
      val builder = CacheBuilder.newBuilder
        .expireAfterAccess(expirationTimeInMinutes, java.util.concurrent.TimeUnit.MINUTES)
        .maximumSize(maxSize)

      _readFilesTVFSchemaCache = builder.build[String, Option[InferSchemaResult]]
    }
    _readFilesTVFSchemaCache
  }

  /**
   * Without a file index, the key is the schema location. With one, the key is a CRC32 of the
   * format, the hash of the format options and every file's path and modification time, taken in
   * the order allFiles returns them. A different order gives a different key.
   */
  def schemaCacheKey(
      options: CloudFilesOptionsBase,
      fileIndexOpt: Option[CloudFilesFileIndexBase] = None): String = {
    fileIndexOpt.map { fileIndex =>
      logInfo(s"Computing schema cache key for path ${options.rawPath}")
      val crc32 = new java.util.zip.CRC32
      if (options.isFileFormatProvided) {
        crc32.update(options.fileFormatInput.getBytes(java.nio.charset.StandardCharsets.UTF_8))
        crc32.update(
          java.nio.ByteBuffer.allocate(4).putInt(options.fileFormatOptions.hashCode).array())
      }
      fileIndex.allFiles().foreach { file =>
        crc32.update(file.path.getBytes(java.nio.charset.StandardCharsets.UTF_8))
        crc32.update(java.nio.ByteBuffer.allocate(8).putLong(file.modificationTime).array())
      }
      // getValue is the unsigned 32-bit checksum, so the key is a decimal string between 0 and
      // 4294967295.
      crc32.getValue.toString
    }.getOrElse(options.schemaLocation)
  }

  def pruneExtraPartitionColumnsInsideFileIndexIfNeeded(spark: SparkSession,
      fileIndex: CloudFilesFileIndexBase,
      schema: StructType): CloudFilesFileIndexBase = {
    val inferredPartitionSchema = fileIndex.partitionSchema
    logDebug(s"Inferred partition schema from file index:\n${inferredPartitionSchema.treeString}")

    val resolver = spark.sessionState.conf.resolver
    val filteredPartitionSchema = StructType(inferredPartitionSchema.filter { col =>
      schema.exists(schemaCol => resolver(schemaCol.name, col.name))
    })
    // When nothing is dropped, the same index is returned unchanged.
    if (filteredPartitionSchema.size != inferredPartitionSchema.size) {
      logWarning { "Discarding some fields from inferred partition schema because they" +
        " don't exist in the source schema: " +
        s"\tInferred partition schema: $inferredPartitionSchema " +
        s"\tUsed partition schema: $filteredPartitionSchema "
      }
      fileIndex.withExpectedPartitionColumns(filteredPartitionSchema.fieldNames)
    } else {
      fileIndex
    }
  }

  /**
   * Lists the input path and returns a sample of its non-empty files for schema inference.
   * With `limitOpt` set, sampling stops once both the sample limits
   * ([[DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_FILES]] files or
   * [[DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_BYTES]] bytes) and `limitOpt`
   * files are reached. Without `limitOpt`, every listed file is returned.
   */
  def sampleData(
      spark: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      limitOpt: Option[Int] = Some(0)): Seq[SerializableFileStatus] = {
    val hadoopConf = spark.sessionState.newHadoopConf()
    val backFillPath = new Path(sourceOptions.path)
    val fs = backFillPath.getFileSystem(hadoopConf)
    val qualifiedPath = fs.makeQualified(backFillPath)
    val qualifiedDir = qualifiedPath.toString
    val pathGlob = sourceOptions.globber
    val pathFilters = PathFilterFactory.create(sourceOptions.caseInsensitiveParams)
    // Checked before listing, so a Delta table directory is rejected without scanning its files.
    if (DeltaTableUtils.isDeltaTable(spark, qualifiedPath) && spark.sessionState.conf.getConf(
        DatabricksSQLConf.DELTA_FORMAT_CHECK_ENABLED)) {
      throw CloudFilesErrors.useDeltaFormat(spark.sparkContext.getConf)
    }
    val isReadFiles = sourceOptions.isInstanceOf[CloudFilesBatchTVFOptions]
    // Only read_files requires the path to exist up front. Other sources proceed to listing.
    if (isReadFiles && !fs.exists(qualifiedPath)) {
      throw CloudFilesErrors.pathDoesNotExistForSchemaInference(sourceOptions.rawPath)
    }
    // A single-file path is listed directly, because listStatus on a file returns that file.
    val isReadingSingleFile = isReadFiles && fs.isFile(qualifiedPath)
    val filtered = SparkDatabricksProgressReporter.withStatusCode(
        "AUTO LOADER",
        s"Listing $qualifiedDir to choose a sample of files for schema inference") {
      // Hidden components are judged relative to the raw path, so hidden directories above the
      // user's path do not exclude everything.
      val hiddenFileBase = sourceOptions.rawPath
      val hiddenFileFilter = (x: String) => CloudFilesFileIndexBase.pathContainsHiddenComponent(
        fileStatusPath = x,
        rawPath = hiddenFileBase
      )
      val fileIterator = if (isReadingSingleFile) {
        fs.listStatus(qualifiedPath).map(SerializableFileStatus.fromStatus)
          .toIterator
      } else {
        CloudFilesFileOperations.listFiles(
          spark = spark,
          basePath = qualifiedPath,
          listingPathGlob = null, // given a full path, not a glob path
          startTime = -1,
          endTime = Long.MaxValue,
          useNativeListing = sourceOptions.canUseNativeDirListing,
          isHiddenFilePath = hiddenFileFilter,
          DeltaFileOperations.localListDirs(
            hadoopConf = hadoopConf,
            dirs = List(qualifiedDir),
            recursive = true,
            isHidden = hiddenFileFilter,
            listAsDirectories = hiddenFileFilter
          ).filter(x => !x.isDir)
        )
      }

      // Get sample bytes and files config
      val sampleBytes = spark.sessionState.conf.getConf(
        DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_BYTES)
      val sampleFiles = spark.sessionState.conf.getConf(
        DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_FILES)

      var fileCount = 0
      var totalBytes = 0L
      fileIterator
        // Apply the path filters and the path glob
        .filter { event =>
          // Skips the status conversion when there are no filters.
          pathFilters.isEmpty || {
            val convertedEvent = SparkSerializableFileStatus.fromStatus(event.toFileStatus)
            pathFilters.forall(_.accept(convertedEvent))
          }
        }
        .filter { fileStatus =>
          pathGlob.forall { glob =>
            val (bucket, key) = PathProcessor.retrieveBucketAndKey(
              fs, qualifiedPath, sourceOptions.bucketOrContainer, sourceOptions.keyPrefix, fileStatus
            )
            glob.matches(bucket + "/" + key)
          }
        }
        .filter(_.length > 0)
        .takeWhile { f =>
          // The counters hold the totals of the files before f, so a file is kept unless both
          // limits were already reached before it. With the default Some(0), only the sample
          // limits matter. For example, with sampleBytes = 100 and files of 60 bytes each, the
          // first two files are kept (totals 0 and 60), and the third stops the scan at 120 bytes,
          // so the sample can exceed sampleBytes by up to one file. With sampleFiles = 2 and
          // limitOpt = Some(3), three files are kept.
          if (limitOpt.isEmpty) {
            true
          } else {
            // Stop only once both the sample limits and `limitOpt` are reached
            val exceededLimit0 = fileCount >= sampleFiles || totalBytes >= sampleBytes
            val exceededLimit1 = fileCount >= limitOpt.get

            // update counters
            totalBytes += f.length
            fileCount += 1
            !(exceededLimit0 && exceededLimit1)
          }
        }.toList
    }

    filtered
  }

  /**
   * Converts every field to StringType. Struct, array and map fields also record the file format
   * and its options in the field metadata.
   */
  def castToString(
      schema: StructType,
      options: CloudFilesOptionsBase): StructType = {
    new StructType(schema.fields.map { sf =>
      sf.dataType match {
        case _: StructType | _: ArrayType | _: MapType =>
          val metadata = new MetadataBuilder()
          // The new metadata replaces any existing metadata on the field. Only top-level fields
          // are converted, and nested types become a single string.
          metadata.putString("format", options.fileFormatInput)
          metadata.putString("format_options", JsonUtils.toJson(options.fileFormatOptions))
          sf.copy(dataType = StringType, metadata = metadata.build())
        case _ => sf.copy(dataType = StringType)
      }
    })
  }

  /**
   * Merges the data and partition schema. When column types are not inferred for a text-based
   * format that supports schema evolution, both schemas are cast to strings first.
   * Returns the merged schema with schema hints applied if any, and the deduped merged schema.
   */
  private def mergeDataAndPartitionSchema(
      sparkSession: SparkSession,
      options: CloudFilesOptionsBase,
      dataSchema: StructType,
      partitionSchema: StructType
  ): (StructType, StructType) = {
    var finalDataSchema = dataSchema
    var finalPartitionSchema = partitionSchema
    // Casting happens before the partition column lookup, so found partition columns and the
    // StringType defaults end up with the same type.
    if (!options.inferColumnTypes
      && supportsSchemaEvolution(options.fileFormat)
      && options.fileFormat.isInstanceOf[TextBasedFileFormat]
    ) {
      finalDataSchema = castToString(dataSchema, options)
      finalPartitionSchema = castToString(partitionSchema, options)
    }
    // Partition columns can either come from the inferred partition schema or they come from a
    // user-provided list, so we look for the column name with the session's resolver.
    if (options.partitionColumns.isDefined) {
      val resolver = sparkSession.sessionState.conf.resolver
      val fields: Seq[StructField] = options.partitionColumns.get.map { colName =>
        // Find the partition column from the inferred schema. If it doesn't exist, just use
        // StringType which is the default inferred type.
        val field = finalPartitionSchema.find(f => resolver(colName, f.name))
          .getOrElse(StructField(colName, StringType))
        field
      }
      // The user's list decides both which partition columns are kept and their order. Inferred
      // partition columns that are not listed are dropped.
      finalPartitionSchema = StructType(fields)
    }
    val (dedupedSchema, duplicates) = PartitioningUtils.mergeDataAndPartitionSchema(
      finalDataSchema,
      finalPartitionSchema,
      sparkSession.sessionState.conf.caseSensitiveAnalysis)

    if (duplicates.nonEmpty) {
      logWarning(
        "You have overlapping partition columns with inferred data columns." +
        " This may cause data quality as well as execution problems:\n" +
        duplicates.keys.mkString("[", ", ", "]"))
    }

    (mergeInferredWithSchemaHints(
      sparkSession,
      options.schemaHints,
      dedupedSchema), dedupedSchema)
  }

  /**
   * Returns the column path used to apply a schema hint. When the last part of the path is
   * "key", "value" or "element" and no field of that name exists at that path, the keyword
   * addresses the keys, values or elements of a map or array and is dropped from the path.
   * Otherwise the input is returned.
   */
  private def getComplexTypePath(name: Seq[String], schema: StructType): Seq[String] = {
    val keywords = Seq("key", "value", "element")
    // Keywords are compared case-insensitively here, but the exact-field check below compares
    // names case-sensitively. Requires a non-empty name.
    if (keywords.forall(!_.equalsIgnoreCase(name.last))) {
      return name
    }

    val fieldResults = SchemaUtils.filterRecursively(
      schema, stopOnFirstMatch = true) { field =>
        keywords.exists(_.equalsIgnoreCase(field.name))
    }
    // For example, ["m", "key"] with m a map becomes ["m"]. ["s", "value"], where struct s has a
    // field named value, stays unchanged.
    if (fieldResults.exists {
      case (colPath, field) => name.init == colPath && name.last == field.name
    }) name else name.init
  }

  /**
   * Applies schema hints on the inferred schema by merging hints into the schema on read
   * @param schemaHintsOpt schemaHints provided by the user in the schemaHints option
   * @param inferredSchema schema inferred by the schema inference util
   * @return schema with schema hints applied
   */
  def mergeInferredWithSchemaHints(
      sparkSession: SparkSession,
      schemaHintsOpt: Option[Seq[QualifiedColType]],
      inferredSchema: StructType
  ): StructType = {
    if (schemaHintsOpt.isEmpty) {
      return inferredSchema
    }
    val schemaHints = schemaHintsOpt.get

    var latestSchema = inferredSchema
    val caseSensitive = SQLConf.get.getConf(SQLConf.CASE_SENSITIVE)
    schemaHints.foreach { currCol =>
      // Hints are applied in order, each one against the schema produced by the previous hint.
      val matchingPath = getComplexTypePath(currCol.name, latestSchema)
      var columnNotFound = true
      latestSchema = SchemaMergingUtils.transformColumns(latestSchema) { (path, field, _) =>
        val currPath = path :+ field.name
        // findColumnPosition throws if a path doesn't exist in the schema
        val isMatchingPath = try {
          if (currPath.size == matchingPath.size) {
            // Comparing positions rather than names lets the session resolver decide matches, so
            // case-insensitive sessions match hints written in any case.
            SchemaUtils.findColumnPosition(currPath, latestSchema, SQLConf.get.resolver) ==
              SchemaUtils.findColumnPosition(matchingPath, latestSchema, SQLConf.get.resolver)
          } else {
            false
          }
        } catch {
          // Any failure to resolve either path counts as no match for this field.
          case _: Throwable => false
        }
        if (isMatchingPath) {
          columnNotFound = false
        }
        // For element, key and value the field keeps its name and only the inner type is replaced.
        // Any other match takes the hint's type and the hint's spelling of the name.
        val (dataType, updatedName) = (isMatchingPath, field.dataType, currCol.name.last) match {
          case (true, _: ArrayType, "element") =>
            (ArrayType(currCol.dataType), field.name)
          case (true, m: MapType, "key") =>
            (MapType(currCol.dataType, m.valueType), field.name)
          case (true, m: MapType, "value") =>
            (MapType(m.keyType, currCol.dataType), field.name)
          case (true, _, _) =>
            (currCol.dataType, matchingPath.last)
          case _ => (field.dataType, field.name)
        }
        field.copy(name = updatedName, dataType = dataType)
      }
      // This means that we have a new column
      if (columnNotFound) {
        // A hint that matched nothing is added as the last field of its parent struct.
        // findColumnPosition throws if the parent path does not exist.
        val (addPosition, size) =
          SchemaUtils.findColumnPosition(currCol.name.init, latestSchema, SQLConf.get.resolver)
        latestSchema = SchemaUtils.addColumn(
          latestSchema,
          StructField(currCol.name.last, currCol.dataType),
          addPosition :+ size
        )
      }
    }
    latestSchema
  }

  def supportsSchemaEvolution(fileFormat: FileFormat): Boolean = {
    fileFormat match {
      case _: JsonFileFormat => true
      case _: CSVFileFormat => true
      case _: ParquetFileFormat => true
      // Avro is matched by canonical class name rather than by type.
      case format if format.getClass.getCanonicalName.contains("AvroFileFormat") => true
      case _ => false
    }
  }

  def hasFixedSchema(fileFormat: FileFormat): Boolean = {
    fileFormat match {
      case _: TextFileFormat | _: BinaryFileFormat => true
      case _ => false
    }
  }

  /**
   * Drops duplicated columns in every struct of the schema, keeping the first occurrence of each
   * column name.
   *
   * @param schema the initial data schema
   * @param isCaseSensitive whether column names are compared case sensitively
   * @return the schema without duplicated columns
   */
  def resolveSchemaColumnNameConflicts(
      schema: StructType,
      isCaseSensitive: Boolean): StructType = {
    // Keeps the first element of every group of elements with the same key
    def distinctBy[A, B](list: Seq[A])(f: A => B): Seq[A] = {
      list.foldLeft((Vector.empty[A], Set.empty[B])) { case ((acc, set), item) =>
        val key = f(item)
        if (set.contains(key)) (acc, set) else (acc :+ item, set + key)
      }._1
    }

    def dropDuplicatedColumns(schema: StructType): Seq[StructField] = {
      // For example, with case-insensitive names, fields a, A and b become a and b.
      distinctBy(schema) { field =>
        if (isCaseSensitive) field.name else field.name.toLowerCase(Locale.ROOT)
      }
    }

    SchemaUtils.transformColumnsStructs(schema) { (_, struct, _) =>
      dropDuplicatedColumns(struct)
    }
  }

  /**
   * The schema log is never used for read_files. Text and binary formats only use it when the
   * schema location is specified; all other formats always use it.
   */
  private def shouldUseSchemaLog(sourceOptions: CloudFilesOptionsBase): Boolean = {
    sourceOptions match {
      case _: CloudFilesBatchTVFOptions =>
        false
      case _ =>
        val textOrBinaryFiles =
          sourceOptions.fileFormat.isInstanceOf[TextFileFormat] ||
            sourceOptions.fileFormat.isInstanceOf[BinaryFileFormat]
        if (textOrBinaryFiles) {
          sourceOptions.optionProvided(CloudFilesOptionsBase.SCHEMA_LOCATION)
        } else {
          true
        }
    }
  }

  /**
   * Given a path string, return a FileStatus
   */
  private def filePathToFileStatus(spark: SparkSession, filePathStr: String): FileStatus = {
    val filePath = new Path(filePathStr)
    val fs = filePath.getFileSystem(spark.sessionState.newHadoopConf())
    return fs.getFileStatus(filePath)
  }

  /**
   * Given a UnknownFieldException, get the schema of the file that caused it: the rescued file
   * schema of the exception, or else the schema inferred from the file at its file path. The
   * schema of the rescued record, if any, is merged into it.
   *
   * @param ufe UnknownFieldException: exception thrown when we see a schema change during parsing
   *            the data, containing the file path of the file that caused the schema change and/or
   *            a record where the schema change was observed
   * @return schema of the file that caused the UnknownFieldException merged with the schema of
   *         the record, or None when neither a file schema nor a file path is available
   */
  private def getOrInferSchemaFromUnknownFieldException(
      spark: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      ufe: UnknownFieldException): Option[StructType] = {
    val fileSchemaFromUFE = ufe.rescuedFileSchema
      // Infer the schema from the file path only if the rescued file schema is None
      .orElse(
        ufe.filePath.flatMap { path =>
          // The path option is removed so that inference reads only the given file status.
          val caseInsensitiveOptions = sourceOptions.caseInsensitiveParams - "path"
          val fileStatus = filePathToFileStatus(spark, path)
          sourceOptions.fileFormat.inferSchema(
            spark, caseInsensitiveOptions, Seq(fileStatus))
        })
      .map { rescuedFileSchema =>
        // We would also apply the same changes we apply to InferredSchema to the rescued record
        // schema such as removing reserved fields
        fixInferredSchema(spark, sourceOptions, ufe.rescuedRecordSchema) match {
          case Some(schemaFromUFERecord) =>
            SchemaLog.mergeSchema(rescuedFileSchema, schemaFromUFERecord)
          case None =>
            rescuedFileSchema
        }
      }
    fileSchemaFromUFE
  }

  /**
   * Post-process the inferred schema.
   * - If needed, resolve struct conflict by removing duplicate columns
   * - Remove reserved fields from the inferred schema
   *
   * @return None when the schema is not inferrable (e.g. empty Parquet files)
   */
  def fixInferredSchema(
      sparkSession: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      inferred: Option[StructType]): Option[StructType] = {
    val shouldResolveSchemaCaseConflict =
      sparkSession.sessionState.conf.getConf(DatabricksSQLConf.CLOUD_FILES_RESOLVE_SCHEMA_CASE_CONFLICTS)

    inferred
      .map(_.asNullable)
      .map(
        ExprUtils.removeReservedFields(
          _,
          sourceOptions.caseInsensitiveParams.getOrElse(
            "columnNameOfCorruptRecord",
            sparkSession.sessionState.conf.columnNameOfCorruptRecord),
          ignoreSourceNullability = None))
      // Drop a schema without fields
      .filter(_.fields.nonEmpty)
      .map { schema =>
        if (shouldResolveSchemaCaseConflict) {
          resolveSchemaColumnNameConflicts(
            schema, sparkSession.sessionState.conf.caseSensitiveAnalysis)
        } else schema
      }
  }

  /**
   * Retrieves the cached schema info of a path or update the schema with the given schema.
   * This method will update/retrieve the schema from the schema log under the schemaLocation or
   * update the schema log to the given schema if `evolveSchema` is true
   *
   * @param evolveSchema Whether to evolve the schema, or just return the existing schema if present
   *                     in the schema log
   * @param unknownFieldException a UnknownFieldException failure caught in the streaming that
   *                              triggered this update
   * @return an optional new schema info
   */
  private def getOrUpdatePersistedSchema(
      sparkSession: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      fileIndexOpt: Option[CloudFilesFileIndexBase],
      evolveSchema: Boolean,
      unknownFieldException: Option[UnknownFieldException] = None
  ): Option[InferSchemaResult] = {
    // Lazy so that it is only computed when the schema needs to be rectified with the
    // schema info from the UnknownFieldException.
    lazy val newFieldsFromUFE: Option[StructType] = unknownFieldException.flatMap { ufe =>
      // Lazy, and evaluated at most once, even though it may be needed both in the inference
      // fallback and in the rectify step below. Inferring from the file path lists and reads the
      // file again.
      getOrInferSchemaFromUnknownFieldException(
        sparkSession,
        sourceOptions,
        ufe
      )
    }

    val schemaLog = if (shouldUseSchemaLog(sourceOptions)) {
      Some(SchemaLog.create(
        sparkSession, sourceOptions.schemaLocation))
    } else None
    val persistedSchema = schemaLog.flatMap(_.latestSchema)
    // Without evolution, an existing persisted schema is returned as is, and no files are listed.
    if (persistedSchema.isDefined && !evolveSchema) {
      logInfo("Loading data schema from the persisted schema log")
      return persistedSchema.map(
        InferSchemaResult(_, Map("reusePersistedSchema" -> true), evolveSchema))
    }

    // No persisted schema to reuse, or the schema evolves: infer it from the sampled files.
    val sampledData = fileIndexOpt.map(_.allFiles().map(_.toFileStatus))
      .getOrElse(
        sampleData(sparkSession, sourceOptions)
          .map(_.toFileStatus))
    if (sampledData.isEmpty) {
      logWarning(s"Trying to infer schema from existing files in path " +
        s"${sourceOptions.rawPath} but found 0 files.")
    }
    val caseInsensitiveOptions = sourceOptions.caseInsensitiveParams - "path"
    // Only rectify schema evolution issues in schema evolution mode; otherwise trying to
    // rectify an infrequent corrupt record issue should be a no-op.
    val canRectifySchema = evolveSchema &&
      unknownFieldException.exists(_.hasRescuedSchemaInfo) &&
      sparkSession.sessionState.conf.getConf(DatabricksSQLConf.CLOUD_FILES_RECTIFY_SCHEMA_EVOLUTION)
    val inferredDataSchemaOpt = SparkDatabricksProgressReporter.withStatusCode(
        "AUTO LOADER",
        s"Inferring the data schema from a sample of ${sampledData.length} files") {
      logInfo(s"Inferring the data schema from a sample of ${sampledData.length} files")
      fixInferredSchema(
        sparkSession,
        sourceOptions,
        try {
          sourceOptions.fileFormat.inferSchema(
            sparkSession, caseInsensitiveOptions, sampledData)
        } catch {
          // Only when rectifying is allowed does an inference failure fall back to the schema from
          // the UnknownFieldException. That schema may be None, which is handled below.
          case NonFatal(e) if !canRectifySchema => throw e
          // if we see a case where there's a schema evolution issue during the schema inference
          // step, we try to rectify it by using the schema info in the UnknownFieldException
          case NonFatal(e) =>
            logInfo("Failed to infer schema " +
              "Using the schema info from the UnknownFieldException to evolve schema.", e)
            newFieldsFromUFE
        })
    }

    // No schema and no files means an empty input and raises an error. Files that produced no
    // usable schema return None, which callers turn into their own error or result.
    if (inferredDataSchemaOpt.isEmpty) {
      if (sampledData.isEmpty) {
        throw CloudFilesErrors.emptyDirForSchemaInference(sourceOptions.rawPath)
      } else {
        // files were sampled but no usable schema was inferred from them
        return None
      }
    }
    val inferredDataSchema = inferredDataSchemaOpt.get

    val schema = if (evolveSchema) {
      // In evolve mode without a schema log (read_files, or text or binary without a schema
      // location), this is None and fails with failedToEvolveSchema.
      schemaLog.map(_.evolveSchema(inferredDataSchema))
        .flatMap { newPersisted =>
          lazy val currentEvolvedSchema = newPersisted.dataSchema
          lazy val schemaWithNewFields = fixInferredSchema(
            sparkSession, sourceOptions, newFieldsFromUFE)
          lazy val schemaEvolvedWithNewFields = schemaWithNewFields.map {
            SchemaLog.mergeSchema(currentEvolvedSchema, _)
          }
          // The fields from the UnknownFieldException are missing from the evolved schema,
          // so we try to incorporate them
          lazy val schemaEvolutionFailed =
            schemaEvolvedWithNewFields.isDefined &&
            schemaEvolvedWithNewFields.get != currentEvolvedSchema
          if (canRectifySchema && schemaEvolutionFailed) {
            logInfo("Schema didn't evolve by merging with the inferred schema, " +
              "attempting to evolve the schema by adding new columns from the file or record",
              unknownFieldException.get)
            schemaLog.map(_.evolveSchema(schemaWithNewFields.get))
          } else {
            Some(newPersisted)
          }
        }.getOrElse(throw CloudFilesErrors.failedToEvolveSchema)
    } else {
      // The evolve branch keeps the partition schema stored in the schema log, while this branch
      // infers it from the sampled files.
      val fileIndex = fileIndexOpt.getOrElse {
        // The partitionColumns option is removed so that partition inference sees every directory
        // column. The user's list is applied later, in mergeDataAndPartitionSchema.
        val partitionInferenceOptions = new CloudFilesBatchTVFOptions(sparkSession.sqlContext,
          sourceOptions.caseInsensitiveParams - "cloudFiles.partitionColumns", None)
        new CloudFilesBatchTVFFileIndex(sparkSession, Some(new Path(sourceOptions.path)),
          sampledData.map(SparkSerializableFileStatus.fromStatus), partitionInferenceOptions, None)
      }
      val inferredPartitionSchema =
        SparkDatabricksProgressReporter.withStatusCode(
            "AUTO LOADER", "Inferring the partition schema") {
          logInfo("Inferring the partition schema from the input directory")
          fileIndex.inferPartitioning().partitionColumns
        }
      schemaLog.map(_.writeInitialSchema(inferredDataSchema, inferredPartitionSchema))
        .getOrElse[PersistedSchema](PersistedSchema(inferredDataSchema, inferredPartitionSchema))
    }

    val sizeInBytes =
      // Without a file index, this is the total length of the sampled files.
      fileIndexOpt.map(_.sizeInBytes).getOrElse(sampledData.foldLeft(0L)(_ + _.getLen))
    Some(InferSchemaResult(schema, Map(
      "targetSampleBytes" -> sparkSession.sessionState.conf.getConf(
        DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_BYTES),
      "targetSampleFiles" -> sparkSession.sessionState.conf.getConf(
        DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_SAMPLE_FILES),
      "numFilesSampled" -> sampledData.length,
      "numBytesSampled" -> sizeInBytes,
      "reusePersistedSchema" -> false
    ), evolveSchema))
  }

  private def customizeSchema(
      sparkSession: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      inferSchemaResult: InferSchemaResult): StructType = {
    val persistedSchema = inferSchemaResult.persistedSchema
    val (fullSchema, dedupedSchema) = mergeDataAndPartitionSchema(
      sparkSession,
      sourceOptions,
      persistedSchema.dataSchema,
      persistedSchema.partitionSchema)
    // The inference event is recorded only for initial inference, not for evolution.
    if (!inferSchemaResult.evolveSchema) {
      recordProductEvent(MetricDefinitions.EVENT_CLOUD_FILES, Map(
        TagDefinitions.TAG_OP_TYPE -> "cloudFiles.schema.infer"
      ), blob = JsonUtils.toJson(Map(
        "rawPath" -> sourceOptions.rawPath,
        "format" -> sourceOptions.fileFormat.toString,
        "inferredSchemaSize" -> dedupedSchema.fieldNames.length,
        "inferredSchemaWithHintsSize" -> fullSchema.fieldNames.length,
        "usingSchemaHintsOption" -> sourceOptions.schemaHints.isDefined,
        "usingPartitionColumnsOption" -> sourceOptions.partitionColumns.isDefined
      ) ++ inferSchemaResult.stats))
    }

    fullSchema
  }

  /**
   * Re-evaluate schema when this is used in streaming where schema needs to be tracked
   */
  def evolveSchema(
      sparkSession: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      fileIndex: CloudFilesFileIndexBase,
      unknownFieldException: Option[UnknownFieldException]
  ): Option[StructType] = {
    getOrUpdatePersistedSchema(
      sparkSession,
      sourceOptions,
      Some(fileIndex),
      evolveSchema = true,
      unknownFieldException
    ).map { inferResult =>
      customizeSchema(sparkSession, sourceOptions, inferResult)
    }
  }

  def inferSchema(
      sparkSession: SparkSession,
      sourceOptions: CloudFilesOptionsBase,
      fileIndexOpt: Option[CloudFilesFileIndexBase] = None): Option[StructType] = {
    val inferredSchema: Option[InferSchemaResult] = sourceOptions match {
      case _: CloudFilesBatchTVFOptions =>
        val useSchemaCache = sparkSession.sessionState.conf.getConf(
          DatabricksSQLConf.TVF_READ_FILES_SCHEMA_CACHE_ENABLED)
        if (useSchemaCache) {
          val schemaCache = getOrCreateReadFilesTVFSchemaCache(sparkSession.sessionState.conf)
          val cacheKey = schemaCacheKey(sourceOptions, fileIndexOpt)
          // getIfPresent returns null on a miss. A cached None is not null, so a None result is
          // also served from the cache and is not re-inferred until the entry expires.
          Option(schemaCache.getIfPresent(cacheKey)).getOrElse {
            logInfo("Inferring read_files schema")
            val inferredSchema = getOrUpdatePersistedSchema(sparkSession, sourceOptions,
              fileIndexOpt, evolveSchema = false)
            schemaCache.put(cacheKey, inferredSchema)
            inferredSchema
          }
        } else {
          logInfo("Inferring read_file schema without using schema cache")
          getOrUpdatePersistedSchema(sparkSession, sourceOptions, fileIndexOpt, evolveSchema = false)
        }

      case _ =>
        getOrUpdatePersistedSchema(sparkSession, sourceOptions, fileIndexOpt, evolveSchema = false)
    }
    inferredSchema.map { inferSchemaResult =>
      customizeSchema(sparkSession, sourceOptions, inferSchemaResult)
    }
  }

  def isSchemaInferenceEnabled(
      sqlContext: SQLContext,
      sourceOptions: CloudFilesOptionsBase): Boolean = {
    sourceOptions.fileFormat match {
      // text and binary formats have a fixed schema
      case _: TextFileFormat | _: BinaryFileFormat => true
      case format =>
        // Formats without schema evolution depend on the inference conf. Text and binary formats
        // always pass because their schema is fixed.
        supportsSchemaEvolution(format) ||
        sqlContext.sparkSession.sessionState.conf.getConf(
          DatabricksSQLConf.CLOUD_FILES_SOURCE_SCHEMA_INFERENCE_ENABLED)
    }
  }

  def checkPartitionColumnInSchema(
      sqlContext: SQLContext,
      sourceOptions: CloudFilesOptionsBase,
      schema: StructType): Unit = {
    if (sourceOptions.partitionColumns.nonEmpty) {
      val resolver = sqlContext.sparkSession.sessionState.conf.resolver
      sourceOptions.partitionColumns.get
        .foreach { colName =>
            schema.find(f => resolver(colName, f.name)).getOrElse {
              throw CloudFilesErrors.missingPartitionColumnError(colName, schema)
            }
        }
    }
  }

  def addRescuedDataColumnIfNeeded(
      sqlContext: SQLContext,
      sourceOptions: CloudFilesOptionsBase,
      schema: StructType): StructType = {
    val forceNullable = sqlContext.sparkSession.sessionState.conf.getConf(
      DatabricksSQLConf.CLOUD_FILES_SCHEMA_FORCE_NULLABLE)
    DataSource.addRescuedDataColumnIfNecessary(
      sourceOptions.fileFormat, sourceOptions.caseInsensitiveParams, if (forceNullable) {
        schema.asNullable
      } else {
        schema
      })
  }

  /**
   * Check whether a path specified by a user is valid (if schema inference is enabled, the path
   * must be specified)
   * Check schema inference is supported and perform inference if needed
   */
  def checkAndInferSchema(
      sqlContext: SQLContext,
      sourceOptions: CloudFilesOptionsBase,
      fileIndexOpt: Option[CloudFilesFileIndexBase] = None): StructType = {
    if (isSchemaInferenceEnabled(sqlContext, sourceOptions)) {
      // Inference needs files to read, so pathless mode cannot infer a schema.
      if (!sourceOptions.isPathProvided) {
        throw CloudFilesErrors.missingSchemaInPathlessMode
      }
      inferSchema(
        sqlContext.sparkSession,
        sourceOptions,
        fileIndexOpt).getOrElse(throw CloudFilesErrors.failedToInferSchema(sourceOptions))
    } else {
      // schema inference is unsupported for other formats
      throw CloudFilesErrors.unsupportedFormatForSchemaInference(sourceOptions.fileFormatInput)
    }
  }
}

/**
 * Information about a dataset, returned by the schema inference of [[SchemaInferenceUtils]].
 *
 * @param persistedSchema Contains the schema of the data, which may differ from the schema of the
 *                        table, and the schema of the partitions. This is also what gets persisted
 *                        into the schema log for streaming use cases.
 * @param stats Stats about the initial data size used to compute the schema used to update telemetry
 * @param evolveSchema Whether the result was produced while evolving the schema.
 */
case class InferSchemaResult(
    persistedSchema: PersistedSchema,
    stats: Map[String, Any],
    evolveSchema: Boolean)
