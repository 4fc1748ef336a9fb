package com.nortevik.sql.io.skipping

import java.io.{ByteArrayInputStream, Closeable}
import java.net.{URI, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets
import java.sql.{Date, Timestamp}

import scala.util.control.NonFatal

import com.nortevik.sql.{ConfigEntry, DatabricksSQLConf}
import com.nortevik.sql.execution.ThreadLocalFileScanMetrics
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.internal.Logging
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.{FileFormat, OutputWriterFactory, PartitionedFile, PreparableReadFunction}
import org.apache.spark.sql.execution.datasources.FileFormatEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.sketch.BloomFilter
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * Wrapper '''file format''' for a base format that adds support for creating and writing with
 * Bloom Filters as well as utilizing such indices at read time to perform file pruning. The
 * schema of the indexed columns should be passed as the `bloomFilterSchema`.
 */
class BloomFilterFileFormat(
    val underlyingFormat: FileFormat,
    val bloomFilterSchema: StructType,
    val parameters: BloomFilterFileFormat.Parameters)
  extends FileFormat with Logging with Serializable
  with org.apache.spark.sql.sources.DataSourceRegister {

  require(bloomFilterSchema.nonEmpty, "Schema should not be empty.")
  require(bloomFilterSchema.fieldNames.distinct.length == bloomFilterSchema.fieldNames.length,
    "Schema should not contain duplicate column names: " + bloomFilterSchema.fieldNames)
  require(bloomFilterSchema.forall(_.name.nonEmpty),
    "Schema should not contain empty column names: " + bloomFilterSchema.fieldNames)
  require(bloomFilterSchema.forall(_.dataType == BinaryType),
    "Schema field data types must all be binary: " + bloomFilterSchema)
  require(bloomFilterSchema.forall(f => URLEncoder.encode(f.name, "UTF-8") == f.name),
    "Schema column names must be URL encoded: " + bloomFilterSchema.fieldNames)

  import BloomFilterFileFormat._

  /** The format to use for writing, reading and serializing the Bloom Filters. */
  private val indexFileFormat = new ParquetFileFormat()

  /** Schema used to store Bloom Filters. */
  private val indexSchema = createIndexSchema(bloomFilterSchema)

  override def prepareWrite(
      sparkSession: SparkSession,
      job: Job,
      options: Map[String, String],
      dataSchema: StructType): OutputWriterFactory = {
    // Options given at write time override the constructor's parameters key by key. The index
    // writer gets no options and writes bloomFilterSchema.
    new BloomFilterWriterFactory(
      bloomFilterSchema,
      Parameters.fromOptions(options, fallback = parameters),
      indexFileFormat.prepareWrite(sparkSession, job, Map.empty, bloomFilterSchema),
      underlyingFormat.prepareWrite(sparkSession, job, options, dataSchema))
  }
  
  override def inferSchema(
      sparkSession: SparkSession,
      options: Map[String, String],
      files: Seq[FileStatus]): Option[StructType] = {
    underlyingFormat.inferSchema(sparkSession, options, files)
  }

  override def supportBatch(sparkSession: SparkSession, dataSchema: StructType): Boolean = {
    underlyingFormat.supportBatch(sparkSession, dataSchema)
  }

  override def vectorTypes(
      requiredSchema: StructType,
      partitionSchema: StructType,
      sqlConf: SQLConf): Option[Seq[String]] = {
    underlyingFormat.vectorTypes(requiredSchema, partitionSchema, sqlConf)
  }

  def nativeDictionarySupport(
      requiredSchema: StructType,
      partitionSchema: StructType,
      sqlConf: SQLConf): Boolean = {
    underlyingFormat.nativeDictionarySupport(requiredSchema, partitionSchema, sqlConf)
  }

  override def isSplitable(
      sparkSession: SparkSession,
      options: Map[String, String],
      path: Path): Boolean = {
    underlyingFormat.isSplitable(sparkSession, options, path)
  }

  override def buildReaderWithPartitionValues(
      sparkSession: SparkSession,
      dataSchema: StructType,
      partitionSchema: StructType,
      requiredSchema: StructType,
      filters: Seq[Filter],
      options: Map[String, String],
      hadoopConf: Configuration): BloomFilterFileFormat.Reader = {
    val dataReader = underlyingFormat.buildReaderWithPartitionValues(
      sparkSession, dataSchema, partitionSchema, requiredSchema, filters, options, hadoopConf)

    // Only filters that compile to a Bloom Filter predicate are kept. Their referenced columns
    // select the index columns to read, so the other Bloom Filters are never loaded.
    val prunedFilters = filters.filter(compileFilter(_, bloomFilterSchema).isDefined)
    val prunedFilterAttributeSet = prunedFilters.flatMap(_.references).toSet
    val prunedSchema = StructType(bloomFilterSchema.filter(f => prunedFilterAttributeSet(f.name)))

    // If we don't perform any column filtering based on available index, we don't need to read
    // the index and can simply use the given data reader.
    if (prunedSchema.nonEmpty) {
      // Compiles the filters a second time, now against prunedSchema. Each predicate's index `i`
      // then points at the position in the pruned struct that the index reader returns, not at the
      // position in the full bloomFilterSchema.
      val predicates = prunedFilters.flatMap(compileFilter(_, prunedSchema))
      val indexSchema = createIndexSchema(prunedSchema)
      // The index reader gets a copy of hadoopConf, so changes it makes do not reach the data
      // reader. Batch output is requested exactly when Parquet supports it for this schema, which
      // is why batches have to be unpacked later.
      val indexReader = indexFileFormat.buildReaderWithPartitionValues(
        sparkSession, indexSchema, new StructType(), indexSchema, Nil, Map(
          FileFormat.OPTION_RETURNING_BATCH -> indexFileFormat.supportBatch(
            sparkSession, indexSchema).toString
        ), new Configuration(hadoopConf))
      createFilteredReader(predicates, indexReader, prunedSchema.length, dataReader)
    } else {
      dataReader
    }
  }

  /**
   * Hashes the same three fields that equals compares, so equal formats have equal hash codes.
   */
  override def hashCode(): Int = Seq(
    underlyingFormat, bloomFilterSchema, parameters
  ).hashCode()

  override def equals(other: Any): Boolean = other match {
    case that: BloomFilterFileFormat =>
      (this eq that) || (this.underlyingFormat == that.underlyingFormat &&
        this.bloomFilterSchema == that.bloomFilterSchema &&
        this.parameters == that.parameters)
    case _ =>
      false
  }

  override def toString: String = s"$underlyingFormat with Bloom Filters"

  override def shortName(): String = {
    val underlyingFormatName = underlyingFormat match {
      case dataSourceRegister: org.apache.spark.sql.sources.DataSourceRegister =>
        dataSourceRegister.shortName()
      case other =>
        other.getClass.getSimpleName
    }

    s"$underlyingFormatName with Bloom Filters"
  }
}

object BloomFilterFileFormat extends Logging with Serializable {
  type Reader = PartitionedFile => Iterator[InternalRow]
  type Predicate = Array[BloomFilter] => Boolean
  type Updater = (InternalRow, BloomFilter) => Unit

  /** Parameters for configuring newly created BloomFilters. */
  case class Parameters(
      numItemsPerFile: Long,
      fpp: Double,
      maxExpectedFpp: Double) {
    // numItemsPerFile must be positive. Both probabilities must lie in (0, 1]: zero is rejected
    // and 1.0 is accepted.
    require(numItemsPerFile > 0L,
      s"Number of items ($numItemsPerFile) per bloom filter must be greater than 0.")
    require(fpp > 0.0 && fpp <= 1.0,
      s"False positive probability ($fpp) must be between [0, 1]")
    require(maxExpectedFpp > 0.0 && maxExpectedFpp <= 1.0,
      s"Maximum expected false positive probability ($maxExpectedFpp) must be between [0, 1]")
  }

  object Parameters {
    /** Default values for configuring newly created BloomFilters. */
    val default: Parameters = Parameters(
      NUM_ITEMS.default,
      FPP.default,
      MAX_EXPECTED_FPP.default)

    /** Alternative accessor using the "short" config names as keys. */
    def fromShortOptions(
        options: Map[String, String],
        fallback: Parameters = default): Parameters = {
      // Each missing key falls back to the matching field of `fallback` on its own, so partial
      // options can be given.
      Parameters(
        numItemsPerFile = NUM_ITEMS_SHORT.get(options).getOrElse(fallback.numItemsPerFile),
        fpp = FPP_SHORT.get(options).getOrElse(fallback.fpp),
        maxExpectedFpp = MAX_EXPECTED_FPP_SHORT.get(options).getOrElse(fallback.maxExpectedFpp))
    }

    /** Accessor using the fully qualified config names as keys. */
    def fromOptions(
        options: Map[String, String],
        fallback: Parameters = default): Parameters = {
      Parameters(
        numItemsPerFile = NUM_ITEMS.get(options).getOrElse(fallback.numItemsPerFile),
        fpp = FPP.get(options).getOrElse(fallback.fpp),
        maxExpectedFpp = MAX_EXPECTED_FPP.get(options).getOrElse(fallback.maxExpectedFpp))
    }

    /** Accessor for metadata field / table properties. */
    def fromMetadata(metadata: Metadata, fallback: Parameters = default): Parameters = {
      Parameters(
        numItemsPerFile = NUM_ITEMS.get(metadata).getOrElse(fallback.numItemsPerFile),
        fpp = FPP.get(metadata).getOrElse(fallback.fpp),
        maxExpectedFpp = MAX_EXPECTED_FPP.get(metadata).getOrElse(fallback.maxExpectedFpp))
    }
  }

  /**
   * Returns true if bloom filter is globally enabled and
   * the given table contains fields that could have bloom filters.
   */
  def isEnabled(session: SparkSession, table: CatalogTable): Boolean = {
    isEnabled(session, table.schema)
  }

  /**
   * Returns true if bloom filter is globally enabled and
   * the given table contains fields that could have bloom filters.
   */
  def isEnabled(session: SparkSession, schema: StructType): Boolean = {
    // Both conditions must hold: the session conf is on, and at least one field is both enabled in
    // its metadata and of a supported type.
    session.sessionState.conf.getConf(DatabricksSQLConf.BLOOMFILTER_SKIPPING_ENABLED) &&
      schema.exists(isEnabledForField)
  }

  /** Returns true if the given table contains fields that could have bloom filters. */
  def isEnabled(schema: StructType): Boolean = {
    schema.exists(isEnabledForField)
  }

  /** Returns true if a bloom filter should be created for the given field. */
  def isEnabledForField(field: StructField): Boolean = {
    isSupportedDataType(field.dataType) && ENABLED(field.metadata)
  }

  /** Returns true if the given data type is supported by Bloom Filters. */
  def isSupportedDataType(dataType: DataType): Boolean = dataType match {
    // This list must agree with the cases in createUpdaters and compileEqualsPredicate. A type
    // accepted here but not there gets a null updater.
    case ByteType | ShortType | IntegerType | LongType => true
    case FloatType | DoubleType => true
    case StringType => true
    case DateType | TimestampType => true
    case _ => false
  }

  /** Extracts the Bloom Filter schema from the given table schema. */
  def extractIndexSchema(schema: StructType): StructType = {
    StructType(schema.collect {
      case field if isEnabledForField(field) =>
        // The URL encoded column name is used as the field name in the index.
        StructField(URLEncoder.encode(field.name, "UTF-8"), BinaryType, true, field.metadata)
    })
  }

  /** Creates the Bloom Filter schema for the given indexed columns. */
  def createIndexSchema(bloomFilterSchema: StructType): StructType = {
    // All Bloom Filters sit in one struct column, so the reader finds them at ordinal 0.
    StructType(Seq(
      StructField("bloomFilters", bloomFilterSchema)
    ))
  }

  /** Returns a new `BloomFilterFileFormat` for the given table if applicable, or
   * the given format otherwise. */
  def apply(
      session: SparkSession,
      table: CatalogTable,
      format: FileFormat): FileFormat = {
    apply(session, table.schema, format, table.storage.properties)
  }

  /** Returns a new `BloomFilterFileFormat` for the given schema if applicable, or
   * the given format otherwise. */
  def apply(
      session: SparkSession,
      schema: StructType,
      format: FileFormat,
      options: Map[String, String] = Map.empty): FileFormat = {
    if (isEnabled(session, schema)) {
      new BloomFilterFileFormat(
        format,
        extractIndexSchema(schema),
        Parameters.fromOptions(options))
    } else {
      format
    }
  }

  /** File name suffix of index files. */
  private val SUFFIX = s".index.v1.parquet"

  /** The index resides within the index directory next to the data file. */
  val LOCATION = "_delta_index/"

  /** Returns the index path for the index of the given file path. */
  def indexPath(path: Path): URI = {
    // The index goes in a sibling directory. For example, /t/part-0.parquet maps to
    // /t/_delta_index/part-0.parquet.index.v1.parquet.
    path.toUri.resolve(LOCATION).resolve(s"${path.getName}$SUFFIX")
  }

  /** Marks a field as indexed by a Bloom Filter. */
  val ENABLED: ConfigEntry[Boolean] =
    ConfigEntry.booleanConf("delta.bloomFilter.enabled", default = false)

  /** The expected false positive probability for newly created Bloom Filters. */
  val FPP: ConfigEntry[Double] =
    ConfigEntry.doubleConf("delta.bloomFilter.fpp", default = 0.10d)

  /** Same as [[FPP]], using the "short" name as key. */
  val FPP_SHORT: ConfigEntry[Double] =
    FPP.copy("fpp")

  /** The expected number of distinct items per file. */
  val NUM_ITEMS: ConfigEntry[Long] =
    ConfigEntry.longConf("delta.bloomFilter.numItems", default = 1000L * 1000L)

  /** Same as [[NUM_ITEMS]], using the "short" name as key. */
  val NUM_ITEMS_SHORT: ConfigEntry[Long] =
    NUM_ITEMS.copy("numItems")

  /** Maximum tolerated Bloom Filter false positive probability. */
  val MAX_EXPECTED_FPP: ConfigEntry[Double] =
    ConfigEntry.doubleConf("delta.bloomFilter.maxExpectedFpp", default = 1.0d)

  /** Same as [[MAX_EXPECTED_FPP]], using the "short" name as key. */
  val MAX_EXPECTED_FPP_SHORT: ConfigEntry[Double] =
    MAX_EXPECTED_FPP.copy("maxExpectedFpp")

  /** List of all configurations used by Bloom Filters. */
  val CONFIGS: Seq[ConfigEntry[_]] = Seq(ENABLED, FPP, MAX_EXPECTED_FPP, NUM_ITEMS)

  /** Compiles a data source filter to a Bloom Filter predicate. */
  def compileFilter(filter: Filter, schema: StructType): Option[Predicate] = {
    filter match {
      case And(f1, f2) =>
        (compileFilter(f1, schema), compileFilter(f2, schema)) match {
          case (Some(cf1), Some(cf2)) => Some(bfs => cf1(bfs) && cf2(bfs))
          case (None, cf2) => cf2
          // Dropping one side of an And that cannot be compiled only weakens the predicate, so
          // more files are kept, never fewer.
          case (cf1, None) => cf1
        }
      case Or(f1, f2) =>
        (compileFilter(f1, schema), compileFilter(f2, schema)) match {
          case (Some(cf1), Some(cf2)) => Some(bfs => cf1(bfs) || cf2(bfs))
          // An Or needs both sides compiled. An uncompiled branch could match rows the compiled
          // branch rules out, so the file could not be skipped.
          case _ => None
        }
      case EqualTo(attr, value) => compileEqualsPredicate(attr, value, schema)
      case EqualNullSafe(attr, value) => compileEqualsPredicate(attr, value, schema)
      case In(attr, values) =>
        // Each listed value becomes an equality check, and the file is kept if any of them might
        // be present.
        val predicateOpts = values.map(compileEqualsPredicate(attr, _, schema))
        // The Bloom Filter predicate is only defined if all of the sub-predicates could be compiled.
        if (predicateOpts.forall(_.isDefined)) {
          val predicates = predicateOpts.flatten
          Some(bfs => predicates.exists(p => p(bfs)))
        } else {
          None // If any one of the sub-clauses is undefined, so is the full In predicate.
        }
      case _ => None
    }
  }

  /** Compiles a single equality 'EqualTo(attr, value)' predicate into a Bloom Filter predicate. */
  def compileEqualsPredicate(
      attr: String,
      value: Any,
      schema: StructType): Option[Predicate] = {
    schema.getFieldIndex(attr).flatMap { i =>
      val mightContainOpt: Option[BloomFilter => Boolean] = value match {
        // Integral values use 'mightContainLong' as underlying primitive
        case n: Byte => Some(bf => bf.mightContainLong(n.toLong))
        case n: Short => Some(bf => bf.mightContainLong(n.toLong))
        case n: Int => Some(bf => bf.mightContainLong(n.toLong))
        case n: Long => Some(bf => bf.mightContainLong(n))
        // Floats and Doubles use their integer / long bit representation as long
        case n: Float => Some(bf => bf.mightContainLong(java.lang.Float.floatToIntBits(n)))
        case n: Double => Some(bf => bf.mightContainLong(java.lang.Double.doubleToLongBits(n)))
        // Dates / Timestamps are treated as longs representing days / micros since epoch
        case v: Date =>
          // Days since epoch. The DateType updater writes the row's Int day count, so both sides
          // put the same Long.
          val daysSinceEpoch = DateTimeUtils.fromJavaDate(v)
          Some(bf => bf.mightContainLong(daysSinceEpoch))
        case v: Timestamp =>
          // Microseconds since epoch, matching the TimestampType updater, which writes the row's
          // Long.
          val microsSinceEpoch = DateTimeUtils.fromJavaTimestamp(v)
          Some(bf => bf.mightContainLong(microsSinceEpoch))
        // Strings use 'mightContainBinary'.
        case v: String => Some(bf => bf.mightContainBinary(v.getBytes(StandardCharsets.UTF_8)))
        case _ => None
      }

      // A missing Bloom Filter cannot rule out the value.
      mightContainOpt.map(mightContain => bfs => bfs(i) == null || mightContain(bfs(i)))
    }
  }

  /**
   * Creates a new reader that filters files with skipping information based on the given predicates.
   *
   * @param predicates the Bloom Filter predicates to filter files by.
   * @param indexReader the reader to use for the index
   * @param dataReader the reader for the data files
   * @param numBloomFilters the number of columns for which we have Bloom Filters.
   * @return a reader that leverages Bloom Filters for file level filtering.
   */
  def createFilteredReader(
      predicates: Seq[Predicate],
      indexReader: Reader,
      numBloomFilters: Int,
      dataReader: Reader): Reader = {
    new PreparableReadFunction with (PartitionedFile => Iterator[InternalRow]) with Serializable {
      // Set only by prepare; null while the reader is not prepared.
      @transient private var filteredDataFiles: Seq[PartitionedFile] = _

      private def toIndexFile(dataFile: PartitionedFile): PartitionedFile = {
        // The index is read as one split of 128 MiB (134,217,728 bytes) starting at offset 0, with
        // no partition values.
        PartitionedFile(
          partitionValues = new GenericInternalRow(0),
          filePath = SparkPath.fromUri(indexPath(dataFile.toPath)),
          start = 0L,
          length = 128 * 1024 * 1024L)
      }

      /** Checks if the given data file can be discarded by doing a Bloom Filter file level skip. */
      private def matchesBloomFilter(dataFile: PartitionedFile): Boolean = {
        val start = System.nanoTime()

        /** Updates the thread locals timing statistics. */
        def updateSkippingTime(): Long = {
          // Integer division from nanoseconds to milliseconds. For example, 2,500,000 ns gives 2
          // ms, and any check under 1 ms records 0.
          val durationInMs = (System.nanoTime() - start) / (1000 * 1000)
          ThreadLocalFileScanMetrics.incThreadSkippingTime(durationInMs)
          durationInMs
        }

        var iterator: Iterator[InternalRow] = null
        try {
          iterator = indexReader(toIndexFile(dataFile))
          val result = if (iterator.hasNext) {
            // Ascribed to Any because with batch output the iterator really yields ColumnarBatch
            // values despite its static element type.
            val indexRow = (iterator.next(): Any) match {
              case columnarBatch: ColumnarBatch =>
                // When Parquet vectorization is enabled, we need to extract the InternalRow.
                columnarBatch.getRow(0)
              case row: InternalRow => row
            }
            // If existing, there should be one Bloom Filter per indexed column.
            val bloomFilters = new Array[BloomFilter](numBloomFilters)
            if (indexRow != null && !indexRow.isNullAt(0)) {
              // Column 0 is the single "bloomFilters" struct built by createIndexSchema.
              val bloomFilterRow = indexRow.getStruct(0, numBloomFilters)
              for (i <- 0 until numBloomFilters) {
                if (!bloomFilterRow.isNullAt(i)) {
                  val bytes = bloomFilterRow.getBinary(i)
                  // Index field names are the URL-encoded column names, and createUpdaters decodes
                  // them back. This check requires that encoding a name leaves it unchanged, so a
                  // name and its index field name are always the same string.
                  bloomFilters(i) = BloomFilter.readFrom(new ByteArrayInputStream(bytes))
                }
              }
            }
            predicates.forall(p => p(bloomFilters))
          } else {
            // Reached when the index file yields no rows.
            true // The index didn't have any Bloom Filter -> The file cannot be skipped.
          }
          tryCloseIterator(iterator)
          val durationInMs = updateSkippingTime()
          logDebug(s"Bloom Filter file level skipping completed " +
            s"[time=$durationInMs, mightContain=$result, file=${dataFile.filePath}]")
          result
        } catch {
          case NonFatal(t) =>
            if (iterator != null) tryCloseIterator(iterator)
            updateSkippingTime()
            logWarning(s"Bloom Filter file level skipping failed for '${dataFile.filePath}'.", t)
            // Any non-fatal failure, including a missing or unreadable index file, keeps the data
            // file.
            true // File will be kept if it couldn't be checked.
        }
      }

      // The steps run in order. The index reader is prepared with the index paths, every data file
      // is checked, and the index reader is closed even if checking throws. Only then is the data
      // reader prepared, with just the surviving files.
      override def prepare(dataFiles: Seq[PartitionedFile]): Unit = {
        indexReader match {
          case fun: PreparableReadFunction => fun.prepare(dataFiles.map(toIndexFile))
          case _ =>
        }
        try {
          filteredDataFiles = dataFiles.filter(matchesBloomFilter)
        } finally {
          indexReader match {
            case fun: PreparableReadFunction => fun.close()
            case _ =>
          }
        }

        dataReader match {
          case fun: PreparableReadFunction => fun.prepare(filteredDataFiles)
          case _ =>
        }
      }

      override def apply(dataFile: PartitionedFile): Iterator[InternalRow] = {
        // The file must equal one passed to prepare. Files that did not survive filtering are
        // counted as skipped and return no rows. Stock Spark's file scan never prepares the
        // reader: then each file is checked as it is read.
        if (if (filteredDataFiles == null) matchesBloomFilter(dataFile)
            else filteredDataFiles.contains(dataFile)) {
          ThreadLocalFileScanMetrics.incThreadReadFiles(1)
          dataReader(dataFile)
        } else {
          ThreadLocalFileScanMetrics.incThreadSkippedFiles(1)
          Iterator.empty
        }
      }

      // Only the data reader is closed here. The index reader was already closed at the end of
      // prepare.
      override def close(): Unit = dataReader match {
        case fun: PreparableReadFunction => fun.close()
        case _ =>
      }
    }
  }

  /** Creates the list of updaters to update Bloom Filter entries given a row. */
  def createUpdaters(
      indexSchema: StructType,
      schema: StructType): Array[Updater] = {
    // Creates an updater for each indexed field; null if none can be created.
    indexSchema.fields.map { indexField =>
      // Turns the URL-encoded index field name back into the table column name.
      val name = URLDecoder.decode(indexField.name, "UTF-8")
      schema.getFieldIndex(name) match {
        case Some(fieldIndex) =>
          val field = schema(fieldIndex)
          val updater: Updater = field.dataType match {
            case ByteType => (row, bf) => bf.putLong(row.getByte(fieldIndex).toLong)
            case ShortType => (row, bf) => bf.putLong(row.getShort(fieldIndex).toLong)
            case IntegerType => (row, bf) => bf.putLong(row.getInt(fieldIndex).toLong)
            case LongType => (row, bf) => bf.putLong(row.getLong(fieldIndex))
            case FloatType =>
              (row, bf) => bf.putLong(java.lang.Float.floatToIntBits(row.getFloat(fieldIndex)))
            case DoubleType =>
              (row, bf) =>
                bf.putLong(java.lang.Double.doubleToLongBits(row.getDouble(fieldIndex)))
            case StringType =>
              (row, bf) => bf.putBinary(row.getUTF8String(fieldIndex).getBytes)
            case DateType =>
              (row, bf) => bf.putLong(row.getInt(fieldIndex).toLong)
            case TimestampType =>
              (row, bf) => bf.putLong(row.getLong(fieldIndex))
            case dataType =>
              logWarning(s"Cannot create writer for field '$name', the field uses unsupported " +
                s"DataType: $dataType")
              // The result stays aligned with indexSchema.fields. Unsupported or missing columns
              // leave a null slot, which callers must skip.
              null
          }

          // Non-nullable fields skip the per-row null check. Nullable fields never add null values
          // to the filter.
          val nullSafeUpdater: Updater = if (updater != null && field.nullable) {
            // Null values are not added to the Bloom Filter.
            (row, bf) => if (!row.isNullAt(fieldIndex)) updater(row, bf)
          } else {
            updater
          }
          nullSafeUpdater
        case None =>
          logWarning(s"Cannot create writer for field '$name', it cannot be found in the given " +
            s"schema: $schema")
          null
      }
    }
  }

  /** Helper function to close an iterator if supported. */
  private def tryCloseIterator(iterator: Iterator[_]): Unit = iterator match {
    // Close failures are only logged, so the skipping result is still returned.
    case close: Closeable =>
      try {
        close.close()
      } catch {
        case NonFatal(t) =>
          logWarning("Cannot close iterator.", t)
      }
    case _ => // ignore
  }
}
