/*
 * Plans a Parquet write on the native engine and turns it into a file-writer protobuf plan node.
 * The public tryCreate reads per-write options and SQLConf into an Options record, checks that the
 * schema is supported, and compiles the partition and data columns into expressions against the
 * child plan. It returns None when any of these steps rejects the write. When the plan is
 * serialized, protoPlan nests three builders: Parquet settings, the file format with a per-column
 * schema tree, and the writer node holding the compiled expressions. recompileProtos rebuilds the
 * node from its stored Options, so the option parsing runs only once per write.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.FileWriterNode.FileFormat
import com.nortevik.photon.proto.Expr
import com.nortevik.spark.advice.ParquetConfigNotSupportedByNativeWriterAdvice
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.parquet.hadoop.metadata.CompressionCodecName

import org.apache.spark.SparkContextEdge._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.UnaryExecNode
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetOptions
import org.apache.spark.sql.execution.datasources.parquet.ParquetUtils
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConf.LegacyBehaviorPolicy
import org.apache.spark.sql.internal.SQLConf.ParquetOutputTimestampType
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AtomicTypeEdge.AtomicType
import org.apache.spark.sql.types.StructTypeEdge._
import org.apache.spark.sql.execution.SparkPlanEdge._

case class PhotonParquetWriterExec(
    format: ParquetFileFormat,
    partitionColumns: Seq[Attribute],
    @transient partitionExprs: Seq[Expr],
    dataColumns: Seq[Attribute],
    @transient dataExprs: Seq[Expr],
    options: PhotonParquetWriterExec.Options,
    child: SparkPlan
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  /**
   * The writer produces no rows for any operator above it.
   */
  override def output: Seq[Attribute] = Seq()

  /**
   * Builds the Parquet settings first, then the file format that wraps them together with the
   * column schema, then the writer node that holds the expressions. No child nodes are passed to
   * newExecBuilder.
   */
  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager) = {

    // Build ParquetFormat proto
    val pfProtoBuilder = FileFormat.ParquetFormat.newBuilder()
    // Each optional setting is copied only when it is Some, so a write that sets nothing leaves
    // these proto fields unset instead of sending a guessed value.
    options.rowGroupTargetNumBytes.map(pfProtoBuilder.setRowGroupTargetNumBytes(_))
    options.dataPageTargetNumBytes.map(pfProtoBuilder.setDataPageTargetNumBytes(_))
    options.dictionaryPageTargetNumBytes.map(pfProtoBuilder.setDictionaryPageTargetNumBytes(_))
    options.dictionaryEncodingEnabled.map(pfProtoBuilder.setDictionaryEncodingEnabled(_))
    options.writeChecksumEnabled.map(pfProtoBuilder.setWriteChecksumEnabled(_))
    options.verifyChecksumEnabled.map(pfProtoBuilder.setVerifyChecksumEnabled(_))
    options.compressZstdLevel.map(pfProtoBuilder.setCompressZstdLevel(_))
    // These five fields are always set. The codec and the modes were already resolved to proto
    // enums in Options.apply, where the codec falls back to SNAPPY.
    pfProtoBuilder.setCompressionCodec(options.compressionCodec)
    pfProtoBuilder.setDateRebaseMode(options.dateRebaseMode)
    pfProtoBuilder.setTimestampRebaseMode(options.timestampRebaseMode)
    pfProtoBuilder.setTimestampType(options.timestampType)
    pfProtoBuilder.setSparkVersion(options.sparkVersion)

    // Set parquet schema and flag the use of accurate page size estimation for wide tables.
    val schemaWidth = PhotonExprCompiler.numLeafFields(StructType.fromAttributes(dataColumns))
    pfProtoBuilder.setSchemaJson(StructType.fromAttributes(dataColumns).json)
    // Threshold applied when no wide-table option or conf is set.
    val defaultWideTableThreshold = 500L
    // Example: 600 leaf fields with no option gives 600 >= 500, so accurate estimation is enabled.
    // With the option set to 1000, it stays unset.
    if (schemaWidth >= options.wideTableThresholdForSizeEstimation.getOrElse(
        defaultWideTableThreshold
      )) {
      pfProtoBuilder.setEnableAccuratePageSizeEstimation(true)
    }

    // Build FileFormat proto
    val ffProtoBuilder = FileFormat.newBuilder
      .setTag(FileFormat.Tag.PARQUET)
      .setParquet(pfProtoBuilder.build)
    // One Column tree per data column, in dataColumns order, which is the same order as dataExprs.
    dataColumns.foreach { a =>
      ffProtoBuilder.addColumns(
        schemaToProto(StructField(a.name, a.dataType, a.nullable, a.metadata))
      )
    }
    // Always present, because Options.apply falls back to SQLConf.maxRecordsPerFile.
    ffProtoBuilder.setMaxRowsPerFile(options.maxRecordsPerFile)
    options.isDeltaWrite.map(ffProtoBuilder.setIsDeltaWrite(_))

    // Build FileWriterNode proto
    val nodeBuilder = com.nortevik.photon.proto.ExecNode.FileWriterNode.newBuilder
      .setFormat(ffProtoBuilder.build)
    // Expressions are appended in column order, so the native side can pair each one with its
    // column by position.
    partitionExprs.foreach(e => nodeBuilder.addPartitioningExprs(e))
    dataExprs.foreach(e => nodeBuilder.addDataExprs(e))

    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.FILE_WRITER, Seq())
      .setFileWriterNode(nodeBuilder.build)
      .build
  }

  /**
   * Reuses the stored Options and reruns expression compilation. recompileProtos calls .get, so it
   * throws if compilation now returns None.
   */
  override def withRecompiledExprs(): PhotonizedNode = PhotonParquetWriterExec.recompileProtos(this)

  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize()

  /**
   * Only the columns and the child appear in the plan string. Options and compiled expressions are
   * left out.
   */
  override protected def stringArgsImpl: Iterator[Any] =
    Iterator(partitionColumns, dataColumns, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonParquetWriterExec =
    // copy keeps the already compiled expressions and the Options unchanged.
    copy(child = newChild)

  /**
   * Converts one field into a Column proto recursively. A struct becomes its fields as children,
   * an array a single child named "element", and a map two children named "key" and "value".
   * Example: m: map<string, array<int>> with valueContainsNull false gives m → [key (non-null),
   * value (non-null) → [element (nullable)]].
   */
  private def schemaToProto(field: StructField): FileFormat.Column = {
    val columnsProtoBuilder = FileFormat.Column.newBuilder
    columnsProtoBuilder.setName(field.name)
    columnsProtoBuilder.setIsNullable(field.nullable)
    // A field id is written only when Spark's field-id write conf is on and the field metadata
    // carries the id key. The stored Long is narrowed with toInt.
    if (SQLConf.get.getConf(SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED) &&
      field.metadata.contains(ParquetUtils.FIELD_ID_METADATA_KEY)) {
      columnsProtoBuilder.setFieldId(
        field.metadata.getLong(ParquetUtils.FIELD_ID_METADATA_KEY).toInt)
    }

    field.dataType match {
      case st: StructType =>
        st.fields.foreach { f => columnsProtoBuilder.addChildren(schemaToProto(f)) }
        columnsProtoBuilder.build
      case arrayType: ArrayType =>
        val elementField =
          StructField("element", arrayType.elementType, arrayType.containsNull)
        columnsProtoBuilder.addChildren(schemaToProto(elementField))
        columnsProtoBuilder.build
      case mapType: MapType =>
        // Key type is always non-nullable in Spark.
        val keyField = StructField("key", mapType.keyType, nullable = false)
        columnsProtoBuilder.addChildren(schemaToProto(keyField))
        val valueField = StructField("value", mapType.valueType, mapType.valueContainsNull)
        columnsProtoBuilder.addChildren(schemaToProto(valueField))
        columnsProtoBuilder.build
      // Recurses on a copy of the same field with the UDT's sqlType, so name, nullability and
      // metadata carry over. The builder filled above is discarded.
      case udt: UserDefinedType[_] =>
        schemaToProto(field.copy(dataType = udt.sqlType))
      case _ =>
        columnsProtoBuilder.build
    }
  }

}

object PhotonParquetWriterExec extends PhotonizedNodeBuilder {

  /**
   * Keys are the Parquet CompressionCodecName enum names, and the lookup in Options.apply is an
   * exact string match. Any codec other than these three falls back to the default.
   */
  private val codecNameToEnumMapping: Map[String, FileFormat.ParquetFormat.CompressionCodec] = {
    import FileFormat.ParquetFormat.CompressionCodec._
    Map(
      CompressionCodecName.UNCOMPRESSED.name -> UNCOMPRESSED,
      CompressionCodecName.SNAPPY.name -> SNAPPY,
      CompressionCodecName.ZSTD.name -> ZSTD
    )
  }

  private val defaultCompressionCodec: FileFormat.ParquetFormat.CompressionCodec = {
    import FileFormat.ParquetFormat.CompressionCodec._
    SNAPPY
  }

  /**
   * Covers all three LegacyBehaviorPolicy values, so the map lookups in Options.apply do not miss
   * for any value that withName returned.
   */
  private val rebaseModeToEnumMapping: Map[LegacyBehaviorPolicy.Value,
    FileFormat.ParquetFormat.RebaseMode] = {
    import FileFormat.ParquetFormat.RebaseMode._
    Map(
      LegacyBehaviorPolicy.LEGACY -> LEGACY,
      LegacyBehaviorPolicy.EXCEPTION -> EXCEPTION,
      LegacyBehaviorPolicy.CORRECTED -> CORRECTED
    )
  }

  /**
   * Covers the three Parquet output timestamp types. Options.apply looks up the value parsed from
   * SQLConf here.
   */
  private val timestampTypeToEnumMapping: Map[ParquetOutputTimestampType.Value,
    FileFormat.ParquetFormat.TimestampType] = {
    import FileFormat.ParquetFormat.TimestampType._
    Map(
      ParquetOutputTimestampType.TIMESTAMP_MILLIS -> TIMESTAMP_MILLIS,
      ParquetOutputTimestampType.TIMESTAMP_MICROS -> TIMESTAMP_MICROS,
      ParquetOutputTimestampType.INT96 -> INT96
    )
  }

  /**
   * Resolved write settings. An Option field is None when neither the write option nor a conf
   * supplies a parseable value. Every non-Option field always holds a resolved value.
   * unsupportedParquetOptions lists keys reported to the advice store.
   */
  case class Options(
      rowGroupTargetNumBytes: Option[Long],
      dataPageTargetNumBytes: Option[Long],
      dictionaryPageTargetNumBytes: Option[Long],
      wideTableThresholdForSizeEstimation: Option[Long],
      compressZstdLevel: Option[Long],
      dictionaryEncodingEnabled: Option[Boolean],
      maxRecordsPerFile: Long,
      compressionCodec: FileFormat.ParquetFormat.CompressionCodec,
      dateRebaseMode: FileFormat.ParquetFormat.RebaseMode,
      timestampRebaseMode: FileFormat.ParquetFormat.RebaseMode,
      timestampType: FileFormat.ParquetFormat.TimestampType,
      writeChecksumEnabled: Option[Boolean],
      unsupportedParquetOptions: Set[String],
      sparkVersion: String,
      verifyChecksumEnabled: Option[Boolean],
      isDeltaWrite: Option[Boolean])

  object Options extends Logging {

    /**
     * Hadoop settings passed through Spark confs carry this prefix. getConf and
     * collectUnsupportedParquetOptions strip it or prepend it.
     */
    val hadoopConfPrefix = "spark.hadoop."

    /**
     * Attempts to cast the string value in `value` from `key` to the generic variable `T`.
     * If that fails, log a warning and return None
     */
    private def castValueTo[T](key: String, value: String, conv: String => T): Option[T] = {
      // Only IllegalArgumentException is caught. That covers NumberFormatException from toLong or
      // toInt (for example "abc" or "3000000000".toInt), and toBoolean on a value like "yes". Any
      // other exception from conv propagates.
      try {
        Some(conv(value))
      } catch {
        case _: IllegalArgumentException =>
          logWarning(s"Invalid value of '$key': '$value'")
          None
      }
    }

    /**
     * Sample the `SQLConf` for `key` and its hadoopConf version, which is of the format
     * `spark.hadoop.<key>`. If found, cast it to the generic type `T`. If the value fails to
     * cast to the desired type, log a warning and return None. This API gives priority to the
     * non-hadoop key in case both are set.
     */
    private def getConf[T](key: String, conv: String => T): Option[T] = {
      // The unset default is used to detect absence.
      val defaultStrValue = ""
      val strValue = SQLConf.get.getConfString(key, defaultStrValue)
      val prefixedConfStrValue = SQLConf.get.getConfString(s"$hadoopConfPrefix$key", defaultStrValue)
      // The plain key wins. If it is present but fails to parse, the result is None and the
      // spark.hadoop. form is not consulted.
      if (strValue != defaultStrValue) {
        castValueTo(key, strValue, conv)
      } else if (prefixedConfStrValue != defaultStrValue) {
        castValueTo(key, prefixedConfStrValue, conv)
      }
      else {
        None
      }
    }

    /**
     * Sample the `CaseInsensitiveMap` for `key`. If found, cast it to the generic type `T`. If
     * the value fails to cast to the desired type, log a warning and return None.
     */
    private def getOption[T](
      optionsMap: CaseInsensitiveMap[String],
      key: String,
      conv: String => T): Option[T] = {
      // An absent key returns None silently. A present but invalid value logs a warning, then
      // returns None.
      optionsMap.get(key).flatMap(castValueTo(key, _, conv))
    }

    /**
     * Contains the supported parquet options.
     */
    val supportedParquetOptions = Seq(
      "parquet.block.size",
      "parquet.page.size",
      "parquet.enable.dictionary",
      "parquet.page.write-checksum.enabled",
      "parquet.dictionary.page.size",
      "parquet.page.size.check.wide.schema.threshold",
      "parquet.compression.codec.zstd.level",
      "parquet.compression"
    )

    /**
     * Contains the read-only parquet options, i.e., options that only affect reading behavior.
     */
    val readOnlyParquetOptions = Seq(
      "parquet.read.support.class",
      "parquet.read.filter",
      "parquet.strict.typing",
      "parquet.private.read.filter.predicate",
      "parquet.filter.record-level.enabled",
      "parquet.filter.stats.enabled",
      "parquet.filter.dictionary.enabled",
      "parquet.page.verify-checksum.enabled",
      "parquet.task.side.metadata",
      "parquet.split.files",
      "parquet.filter.columnindex.enabled",
      "parquet.filter.bloom.enabled"
    )

    /**
     * The parquet options that are ignored without being reported as unsupported.
     */
    val ignoredParquetOptions = Seq(
      "parquet.block.size.row.check.min",
      "parquet.block.size.row.check.max",
      "parquet.memory.pool.ratio",
      "parquet.page.size.check.estimate",
      "parquet.page.metadata.validation.enabled",
      "parquet.abfs.readahead.maxIgnoredGap",
      "parquet.abfs.readahead.optimization.enabled"
    )

    /**
     * Collects the set of unsupported parquet options in the given options and SQLConfs.
     */
    def collectUnsupportedParquetOptions(
        optionsMap: CaseInsensitiveMap[String]): Set[String] = {
      // Union of every key that counts as accepted. Matching against it is exact and
      // case-sensitive.
      val acceptedOptions = supportedParquetOptions ++ readOnlyParquetOptions ++
        ignoredParquetOptions
      (optionsMap.keyLowerCasedMap.keys ++ SQLConf.get.getAllConfs.keys).filter {
        conf =>
          conf.startsWith("parquet.") && !acceptedOptions.contains(conf) ||
            conf.startsWith(s"${hadoopConfPrefix}parquet.") &&
              !acceptedOptions.contains(conf.substring(hadoopConfPrefix.length))
      }.toSet
    }

    /**
     * Make Options from lowercased keys to values mapping. The keys has been lowercased because
     * org.apache.spark.sql.catalyst.util.CaseInsensitiveMap is used.
     */
    def apply(optionsMap: CaseInsensitiveMap[String]): Options = {

      // Lookup precedence for each setting is the write option, then the plain SQLConf key, then
      // the spark.hadoop. form. Example: option parquet.block.size=64m fails toLong, logs a
      // warning, and falls through to the confs.
      val rowGroupTargetNumBytes = getOption(optionsMap, "parquet.block.size", _.toLong).orElse(
        getConf("parquet.block.size", _.toLong))

      val dataPageTargetNumBytes = getOption(optionsMap,
        "parquet.page.size", _.toLong).orElse(getConf("parquet.page.size", _.toLong))

      val dictionaryEncodingEnabled = getOption(optionsMap,
        "parquet.enable.dictionary", _.toBoolean).orElse(
          getConf("parquet.enable.dictionary", _.toBoolean))

      val writeChecksumEnabled = getOption(optionsMap,
        "parquet.page.write-checksum.enabled", _.toBoolean).orElse(
          getConf("parquet.page.write-checksum.enabled", _.toBoolean))

      val verifyChecksumEnabled = getOption(optionsMap,
        "spark.databricks.io.parquet.verifyChecksumOnWrite.enabled", _.toBoolean).orElse(
          getConf("spark.databricks.io.parquet.verifyChecksumOnWrite.enabled", _.toBoolean)
        )

      val dictionaryPageTargetNumBytes = getOption(optionsMap,
        "parquet.dictionary.page.size", _.toLong).orElse(
          getConf("parquet.dictionary.page.size", _.toLong))

      // Parsed through toInt, so a value outside the Int range is rejected with a warning before
      // it is widened to Long.
      val wideTableThresholdForSizeEstimation = getOption(optionsMap,
        "parquet.page.size.check.wide.schema.threshold", _.toInt.toLong).orElse(
          getConf("parquet.page.size.check.wide.schema.threshold", _.toInt.toLong))

      val compressZstdLevel = getOption(optionsMap,
        "parquet.compression.codec.zstd.level", _.toInt.toLong).orElse(
          getConf("parquet.compression.codec.zstd.level", _.toInt.toLong))

      // Read only from the write options, not from the prefixed confs. It falls back to the
      // session's maxRecordsPerFile.
      val maxRecordsPerFile =
        getOption(optionsMap,
          "maxRecordsPerFile",
          _.toLong).getOrElse(SQLConf.get.maxRecordsPerFile)

      val isDeltaWrite = getOption(optionsMap,
        DatabricksSQLConf.PARQUET_IS_DELTA_WRITE.key,
        _.toBoolean).orElse(
          getConf(DatabricksSQLConf.PARQUET_IS_DELTA_WRITE.key, _.toBoolean))

      val compressionCodecClassName = getCompressionCodecClassName(optionsMap)
      // An unmapped codec is logged as an error and replaced by SNAPPY instead of failing the
      // write.
      val compressionCodec = codecNameToEnumMapping.get(compressionCodecClassName).getOrElse {
        logError(s"Compression codec unsupported by the native writer: $compressionCodecClassName. " +
          s"Write should have been executed using Spark instead. " +
          s"Switching to the default compression codec.")
        defaultCompressionCodec
      }

      // Read only from SQLConf. withName throws NoSuchElementException if the conf value is not
      // one of the enum names.
      val timestampType =
        SQLConf.ParquetOutputTimestampType.withName(
          SQLConf.get.getConf(SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE)
        )

      // With INT96, dates use the general write rebase mode and timestamps use the INT96-specific
      // one. Example: general CORRECTED and INT96 LEGACY gives (CORRECTED, LEGACY). Any other
      // timestamp type gives (CORRECTED, CORRECTED).
      val (dateRebaseMode, timestampRebaseMode) =
        if (timestampType == SQLConf.ParquetOutputTimestampType.INT96) {
          (
            rebaseModeToEnumMapping(LegacyBehaviorPolicy.withName(
              SQLConf.get.getConf(SQLConf.PARQUET_REBASE_MODE_IN_WRITE))),
            rebaseModeToEnumMapping(LegacyBehaviorPolicy.withName(
              SQLConf.get.getConf(SQLConf.PARQUET_INT96_REBASE_MODE_IN_WRITE)))
          )
        } else {
          val rebaseMode = rebaseModeToEnumMapping(
            LegacyBehaviorPolicy.withName(SQLConf.get.getConf(SQLConf.PARQUET_REBASE_MODE_IN_WRITE))
          )
          (rebaseMode, rebaseMode)
        }

      val protoTimestampType = timestampTypeToEnumMapping(timestampType)

      val unsupportedParquetOptions = collectUnsupportedParquetOptions(optionsMap)

      // The running Spark version, sent to the native writer in the Parquet settings.
      val sparkVersion = org.apache.spark.SPARK_VERSION

      Options(
        rowGroupTargetNumBytes,
        dataPageTargetNumBytes,
        dictionaryPageTargetNumBytes,
        wideTableThresholdForSizeEstimation,
        compressZstdLevel,
        dictionaryEncodingEnabled,
        maxRecordsPerFile,
        compressionCodec,
        dateRebaseMode,
        timestampRebaseMode,
        protoTimestampType,
        writeChecksumEnabled,
        unsupportedParquetOptions,
        sparkVersion,
        verifyChecksumEnabled,
        isDeltaWrite
      )
    }

  }

  /**
   * Names of the codecs the native writer accepts, taken from the codec mapping keys.
   */
  def supportedCompressionCodecs(): Seq[String] = codecNameToEnumMapping.keys.toSeq

  def getCompressionCodecClassName(optionsMap: CaseInsensitiveMap[String]): String = {
    // Delegates to Spark's ParquetOptions, so the codec is resolved from the write options and
    // SQLConf the same way Spark's own Parquet writer resolves it.
    new ParquetOptions(optionsMap, SQLConf.get).compressionCodecClassName
  }

  /**
   * Every top-level field must pass both the local type check and
   * PhotonExprCompiler.supportsDataType. An empty schema passes.
   */
  def isSchemaSupported(schema: StructType): Boolean = {
    def isAtomicType(dataType: DataType): Boolean = {
      dataType.isInstanceOf[AtomicType]
    }

    def isDataTypeSupported(dataType: DataType): Boolean = {
      dataType match {
        case ByteType | ShortType | IntegerType | LongType | BooleanType | StringType |
            FloatType | DoubleType | BinaryType | DateType | TimestampType =>
          true
        case _: DecimalType => true
        case t: StructType =>
          t.fields.forall(f => isDataTypeSupported(f.dataType))
        case t: ArrayType =>
          // Arrays need both feature flags on and a supported element type. Example:
          // array<struct<a:int>> passes only when both flags are true.
          SQLConf.get.getConf(DatabricksSQLConf.PHOTON_PARQUET_WRITER_ARRAYS_ENABLED) &&
            SQLConf.get.getConf(DatabricksSQLConf.PHOTON_ARRAY_AND_MAP_TYPES_ENABLED) &&
            isDataTypeSupported(t.elementType)
        case t: MapType =>
          // Maps need both flags, an atomic key type that is also in the supported list, and a
          // supported value type. A struct or array key is rejected.
          SQLConf.get.getConf(DatabricksSQLConf.PHOTON_PARQUET_WRITER_MAPS_ENABLED) &&
            SQLConf.get.getConf(DatabricksSQLConf.PHOTON_ARRAY_AND_MAP_TYPES_ENABLED) &&
            isAtomicType(t.keyType) && isDataTypeSupported(t.keyType) &&
            isDataTypeSupported(t.valueType)
        // Python UDTs are rejected. Other UDTs are judged by their underlying sqlType.
        case t: UserDefinedType[_] if !t.isInstanceOf[PythonUserDefinedType] =>
          isDataTypeSupported(t.sqlType)
        // Any type not listed above makes the whole schema unsupported.
        case _ =>
          false
      }
    }

    schema.fields.forall { f =>
      isDataTypeSupported(f.dataType) && PhotonExprCompiler.supportsDataType(f.dataType)
    }
  }

  def tryCreate(
      sourcePlan: SparkPlan,
      fileFormat: org.apache.spark.sql.execution.datasources.FileFormat,
      partitionColumns: Seq[Attribute],
      dataColumns: Seq[Attribute],
      optionsMap: CaseInsensitiveMap[String],
      child: SparkPlan
    ): Option[PhotonParquetWriterExec] = {
    // Options are parsed before the format and schema checks, so parse warnings are logged even
    // when this returns None.
    val options = Options(optionsMap)

    fileFormat match {
      // The schema check uses sourcePlan.schema, not dataColumns.
      case parquetFormat: ParquetFileFormat if isSchemaSupported(sourcePlan.schema) =>
        tryCreate(sourcePlan, parquetFormat, partitionColumns, dataColumns, options, child)
      case _ => None
    }
  }

  /**
   * Used by withRecompiledExprs. The .get throws NoSuchElementException if the private tryCreate
   * now yields None.
   */
  def recompileProtos(plan: PhotonParquetWriterExec): PhotonParquetWriterExec = {
    tryCreate(
      plan,
      plan.format,
      plan.partitionColumns,
      plan.dataColumns,
      plan.options,
      plan.child
    ).get
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      format: ParquetFileFormat,
      partitionColumns: Seq[Attribute],
      dataColumns: Seq[Attribute],
      options: Options,
      child: SparkPlan
    ): Option[PhotonParquetWriterExec] = {
    // Partition and data columns are both compiled against one expression context built from the
    // child plan.
    val exprCtx = PhotonExprCompiler.ExprContext.fromPlan(child)

    // writerExec is an Option. The node is constructed only inside the callback that receives both
    // compiled expression sequences, in the order of the Seq passed here.
    val writerExec = withPhotonizedExprs(
      sourcePlan,
      Seq(
        partitionColumns -> exprCtx,
        dataColumns -> exprCtx
      )
    ) {
      case Seq(partitionExprs, dataExprs) =>
        PhotonParquetWriterExec(
          format,
          partitionColumns,
          partitionExprs,
          dataColumns,
          dataExprs,
          options,
          child
        )
    }

    // Advice is recorded only when the advisor flag is on, the native writer was actually created,
    // and at least one unsupported parquet option was seen. A write left to Spark records none.
    if (SQLConf.get.getConf(
      DatabricksSQLConf.SparkAdvisor.PARQUET_CONFIG_NOT_SUPPORTED_BY_NATIVE_WRITER_ADVICE_ENABLED
    ) &&
      writerExec.isDefined && options.unsupportedParquetOptions.nonEmpty
    ) {
      sourcePlan.sparkContext.adviceStore.addAdvice(
        sourcePlan.sparkContext,
        new ParquetConfigNotSupportedByNativeWriterAdvice(options.unsupportedParquetOptions)
      )
    }

    // None here tells the caller that the write cannot be planned with this node.
    writerExec
  }
}
