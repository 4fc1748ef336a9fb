/*
 * Helpers for testing a Parquet or Delta writer. They build random schemas and random
 * single-partition DataFrames, and they describe one write run with a TestConfig whose setters
 * turn choices into SQL config entries. A single shared Random drives every random choice, and
 * initTestConfig reseeds it, so the same seed with the same order of calls draws the same values.
 * The pieces fit together as: initTestConfig, TestConfig setters and addColumn,
 * createRandomDataFrame, optional filters that also record themselves in the config, then
 * getDataFrameWriter, which takes the format and partition columns from that config.
 */
package com.nortevik.photon

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable
import scala.util.Random

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.types.DecimalType.MAX_PRECISION
import org.apache.spark.sql.{DataFrame, DataFrameWriter, Row, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AtomicTypeEdge.AtomicType
import org.apache.spark.sql.types.StructTypeEdge._
import org.apache.spark.sql.{DatasetEdge => Dataset}

trait PhotonParquetWriterTestUtils {

  /**
   * Supplied by the class that mixes this trait in; every DataFrame built here runs on this
   * session.
   */
  protected def spark: SparkSession

  /**
   * Shared by every generator in this trait and reseeded by initTestConfig, so any extra draw
   * anywhere shifts all later values for a given seed.
   */
  protected val random = new Random()

  protected def randomLongBetween(minValue: Long, maxValue: Long): Long = {
    // Uses java.util.Random.longs, whose origin is inclusive and bound exclusive, so maxValue
    // itself is never returned and minValue must be below maxValue or the call throws.
    random.self.longs(1, minValue, maxValue).iterator.next
  }

  protected def randomDoubleBetween(minValue: Double, maxValue: Double): Double = {
    // Same contract as randomLongBetween: the result lies in [minValue, maxValue) and equal bounds
    // throw.
    random.self.doubles(1, minValue, maxValue).iterator.next
  }

  /**
   * Pairs a column's schema with the RandomDataPattern that RandomRowGenerator uses to fill it.
   */
  case class ColumnDescriptor(
    name: String,
    dataType: DataType,
    nullable: Boolean,
    pattern: RandomDataPattern.Value) {

    override def toString: String =
      s"ColumnDescriptor($name, $dataType, nullable=$nullable, $pattern)"

    def toStructField: StructField =
      StructField(name, dataType, nullable = nullable)
  }

  /** Used to generate an ID column used for filtering. Is always part of the generated output. */
  val idColumn = ColumnDescriptor("id", LongType, nullable = false, RandomDataPattern.Id)

  protected val atomicSupportedDataTypes: Seq[AtomicType with Product with Serializable] = Seq(
    BooleanType,
    ByteType,
    ShortType,
    IntegerType,
    LongType,
    FloatType,
    DoubleType,
    StringType,
    DateType,
    TimestampType,
    DecimalType(precision = 8, scale = 2), // DECIMAL(u, u) and DECIMAL(p < 10, _)
    DecimalType(precision = 16, scale = 5), // DECIMAL(u, _) and DECIMAL(p < 19, _)
    DecimalType(precision = 22, scale = 5), // DECIMAL(p < 39, _)
    BinaryType
  )

  /**
   * Adds nested, map and user-defined types on top of the atomic list, varying nullability of
   * elements, values and fields so writers meet both required and optional nested columns.
   */
  val supportedDataTypes: Seq[DataType with Serializable] = atomicSupportedDataTypes ++ Seq(
    new MyTypeUDT,
    StructType(Seq(
      StructField("field1", StringType),
      StructField("field2", IntegerType)
    )),
    StructType(Seq(
      StructField("field1", IntegerType),
      StructField("field2", StructType(Seq(
        StructField("field1", LongType)
      )))
    )),
    ArrayType(IntegerType),
    ArrayType(StringType, containsNull = false),
    ArrayType(StructType(Seq(
      StructField("field1", IntegerType),
      StructField("field2", IntegerType, nullable = false)
    ))),
    ArrayType(StructType(Seq(
      StructField("field1", IntegerType),
      StructField("field2", IntegerType, nullable = false)
    )), containsNull = false),
    ArrayType(ArrayType(LongType)),
    ArrayType(ArrayType(IntegerType), containsNull = false),
    MapType(IntegerType, StringType),
    MapType(IntegerType, StringType, valueContainsNull = false),
    MapType(IntegerType, StructType(Seq(
      StructField("field1", StringType),
      StructField("field2", StringType, nullable = false)
    ))),
    MapType(IntegerType, StructType(Seq(
      StructField("field1", StringType),
      StructField("field2", StringType, nullable = false)
    )), valueContainsNull = false),
    MapType(IntegerType, ArrayType(IntegerType, containsNull = false)),
    MapType(IntegerType, ArrayType(IntegerType), valueContainsNull = false),
    MapType(IntegerType, MapType(ShortType, IntegerType)),
    MapType(IntegerType, MapType(ShortType, IntegerType,
      valueContainsNull = false)),
    MapType(IntegerType, MapType(ShortType, IntegerType),
      valueContainsNull = false),
    MapType(IntegerType, MapType(ShortType, IntegerType,
      valueContainsNull = false),
      valueContainsNull = false)
  )

  /**
   * Draws one type uniformly from the names below; container types call back in with currentDepth
   * + 1, so nesting stops once depth 3 is reached.
   */
  def randomDataType(currentDepth: Int = 0): DataType = {
    val typeNames = ArrayBuffer[String](
      "boolean",
      "byte",
      "short",
      "int",
      "long",
      "float",
      "double",
      "decimal",
      "date",
      "timestamp",
      "string",
      "binary",
      "mytype"
    )

    // Below depth 3, containers join the 13 leaf names, giving 16 choices; at depth 3 only leaves
    // remain, so a tree of containers reaches at most three levels below the top.
    if (currentDepth < 3) {
      typeNames ++= Seq[String](
        "struct",
        "array",
        "map"
      )
    }

    typeNames(random.nextInt(typeNames.size)) match {
      case "boolean" => BooleanType
      case "byte" => ByteType
      case "short" => ShortType
      case "int" => IntegerType
      case "long" => LongType
      case "float" => FloatType
      case "double" => DoubleType
      case "date" => DateType
      case "timestamp" => TimestampType
      case "string" => StringType
      case "binary" => BinaryType
      case "decimal" =>
        // Precision runs from 1 to MAX_PRECISION and scale from 0 to precision, e.g. precision 5
        // allows scales 0 through 5.
        val precision = 1 + random.nextInt(MAX_PRECISION)
        val scale = random.nextInt(precision + 1)
        DecimalType(precision, scale)
      case "mytype" => new MyTypeUDT
      case "struct" =>
        randomStructType(currentDepth)
      case "array" =>
        randomArrayType(currentDepth)
      case "map" =>
        randomMapType(currentDepth)
    }
  }

  def randomStructType(currentDepth: Int = 0): StructType = {
    // Between one and five fields, named field0 onward, each with a random type one level deeper
    // and random nullability.
    val numFields = 1 + random.nextInt(5)
    StructType(Array.tabulate(numFields)(i => {
      StructField(
        s"field$i",
        randomDataType(currentDepth + 1),
        nullable = random.nextBoolean())
    }))
  }

  def randomArrayType(currentDepth: Int = 0): ArrayType = {
    ArrayType(
      randomDataType(currentDepth + 1),
      containsNull = random.nextBoolean())
  }

  def randomMapType(currentDepth: Int = 0): MapType = {
    // Keys come only from the atomic list, so map keys are never nested or user-defined types;
    // shuffle reorders the whole list just to take one element.
    val keyType = random.shuffle(atomicSupportedDataTypes).head
    MapType(
      keyType,
      randomDataType(currentDepth + 1),
      valueContainsNull = random.nextBoolean())
  }

  /**
   * BinaryType must be matched before the AtomicType case, because binary is itself atomic and
   * would otherwise be accepted.
   */
  protected def dataTypeSupportsPartitioning(dataType: DataType): Boolean = dataType match {
    case BinaryType => false
    case _: AtomicType => true
    case _ => false
  }

  /**
   * Supported data types that can be used as partition columns.
   */
  protected val supportedPartitionColumnDataTypes: Seq[DataType] =
    // Keeps only entries of supportedDataTypes that pass dataTypeSupportsPartitioning, so binary
    // and the nested types are left out.
    supportedDataTypes.filter(dataTypeSupportsPartitioning)

  /**
   * Same rule as partitioning: atomic types other than binary.
   */
  def dataTypeSupportsDataSkipping(dataType: DataType): Boolean = dataType match {
    case BinaryType => false
    case _: AtomicType => true
    case _ => false
  }

  protected val typesSupportingDataSkipping: Seq[DataType] =
    supportedDataTypes.filter(dataTypeSupportsDataSkipping)

  /**
   * Timestamp types supported by Photon for which we will run all tests.
   */
  protected val supportedTimestampTypes: Seq[SQLConf.ParquetOutputTimestampType.Value] = Seq(
    SQLConf.ParquetOutputTimestampType.INT96,
    SQLConf.ParquetOutputTimestampType.TIMESTAMP_MILLIS,
    SQLConf.ParquetOutputTimestampType.TIMESTAMP_MICROS
  )

  /**
   * Initializes a TestConfig with a given seed if specified or a random one based on system time.
   */
  protected def initTestConfig(seed: Long = System.nanoTime()): TestConfig = {
    random.setSeed(seed)
    new TestConfig(seed)
  }

  /**
   * Adds a filter on the ID column that prunes out a random fraction of the rows.
   * Returns the dataframe with the new filter.
   */
  protected def addRandomFilter(df: DataFrame, tc: TestConfig): DataFrame = {
    // threshold is 0 to 130. For non-negative ids (id * 997) % 131 also lies in 0 to 130, and
    // since 131 is prime the residues spread evenly, so about (131 - threshold) / 131 of the rows
    // survive; threshold 0 keeps them all.
    val threshold = random.nextInt(131)
    val expr = s"(id * 997) % 131 >= $threshold"
    // Recording the filter lets the config's description show which rows were kept; a later filter
    // replaces this label and expression.
    tc.addFilter("random", expr)
    df.where(expr)
  }

  /**
   * Adds a filter on the ID column that prunes out all but a handful of rows at random.
   * Returns the dataframe with the new filter.
   */
  protected def addSelectiveFilter(df: DataFrame, tc: TestConfig): DataFrame = {
    val modulo = 7000
    // Keeps ids where id + start is a multiple of 7000, about one row in 7000; e.g. start 6990
    // keeps ids 10, 7010, 14010 and so on.
    val start = random.nextInt(modulo)
    val expr = s"(id + $start) % $modulo = 0"
    tc.addFilter("selective", expr)
    df.where(expr)
  }

  protected def createRandomDataFrame(
      columns: Seq[ColumnDescriptor],
      numRows: Int): DataFrame = {
    // Schema fields and generator patterns are both taken from columns in the same order, so
    // position i of the schema gets pattern i.
    val schema = StructType(columns.map(_.toStructField))
    val dataGen = RandomRowGenerator(random, schema, columns.map(_.pattern))
    createRandomDataFrame(dataGen, schema, numRows)
  }

  protected def createRandomDataFrame(
      dataGen: RandomRowGenerator,
      schema: StructType,
      numRows: Int): DataFrame = {
    // An empty one-partition RDD gives mapPartitions exactly one task, so all numRows rows come
    // from one generator in one partition, produced when the plan runs rather than here.
    val rdd = spark.sparkContext
      .parallelize[InternalRow](Nil, 1)
      .mapPartitions { _ => Iterator.fill(numRows)(dataGen.next) }
    // Wraps the InternalRow RDD straight into a logical plan with the schema's attributes, so rows
    // must already be in internal form matching the schema.
    Dataset.ofRows(spark, LogicalRDD(schema.toAttributes, rdd)(spark))
  }

  /**
   * Data writer configuration that will be used for a particular iteration of a test.
   * @param seed The random number generator seed.
   */
  protected class TestConfig(val seed: Long) {
    private var format: Option[String] = None
    private var usingSmallPages = false
    private var pageSize: Option[Long] = None
    private var usingSmallRowGroups = false
    private var filterLabel: Option[String] = None
    private var filterExpression: Option[String] = None
    private var timestampType: Option[SQLConf.ParquetOutputTimestampType.Value] = None
    /**
     * Not set by any method here; it only appears in the description when present.
     */
    var inputNumRows: Option[Int] = None
    private var rebaseMode: Option[SQLConf.LegacyBehaviorPolicy.Value] = None
    private var int96RebaseMode: Option[SQLConf.LegacyBehaviorPolicy.Value] = None
    /**
     * Positions into columns, so every column must be added before partition names are read, or
     * the lookup goes out of bounds.
     */
    val partitioningColumnsIndexes = ArrayBuffer[Int]()
    private val columns = ArrayBuffer[ColumnDescriptor]()
    /**
     * Collected settings, keyed by config name; nothing here applies them to the session.
     */
    val sqlConfigs = mutable.Map[String, String]()
    private var compressionCodec: Option[String] = None
    /**
     * Defaults to true, so the description mentions dictionary encoding only when it has been
     * turned off.
     */
    private var dictionaryEncodingEnabled = true
    private var timeZone: Option[String] = None

    override def toString: String = {
      val params = ArrayBuffer[String]()
      params += s"seed $seed"
      format.foreach { f => params += f }
      inputNumRows.foreach { nr => params += s"$nr input rows" }
      rebaseMode.foreach { m => params += s"rebase mode $m" }
      int96RebaseMode.foreach { m => params += s"INT96 rebase mode $m" }
      compressionCodec.foreach { m => params += s"compression codec $m" }
      if (usingSmallPages) {
        params += s"small pages"
      }
      pageSize.foreach { m => params += s"page size $m" }
      if (usingSmallRowGroups) {
        params += s"small row groups"
      }
      if (!dictionaryEncodingEnabled) {
        params += s"dictionary encoding disabled"
      }
      timestampType.foreach(params += _.toString)
      timeZone.foreach { m => params += s"timezone $m" }
      // addFilter sets label and expression together, so the expression is present whenever the
      // label is.
      if (filterLabel.isDefined) {
        params += filterLabel.get + " filter '" + filterExpression.get + "'"
      }
      if (partitioningColumnsIndexes.nonEmpty) {
        params += s"partition by columns ${getPartitioningColumnNames.mkString(", ")}"
      }
      params.appendAll(columns.map { c => c.toString })
      params.mkString(", ")
    }

    def getColumnNames(): Seq[String] = columns.map(_.name)

    def getPartitioningColumnNames(): Seq[String] = {
      partitioningColumnsIndexes.map(index => columns(index).name)
    }

    def setPartitioningColumnsIndexes(indexes: Seq[Int]): Unit = {
      // Allows a single call; a second call fails the assert instead of appending more indexes.
      assert(partitioningColumnsIndexes.isEmpty)
      partitioningColumnsIndexes.appendAll(indexes)
    }

    def addColumn(column: ColumnDescriptor): Unit = {
      columns.append(column)
    }

    def setCompressionCodec(codec: String): Unit = {
      compressionCodec = Some(codec)
      sqlConfigs(SQLConf.PARQUET_COMPRESSION.key) = codec
    }

    def setZstdCompressionLevel(level: Long): Unit = {
      sqlConfigs("parquet.compression.codec.zstd.level") = level.toString
    }

    def useDictionaryCompression(use: Boolean = true): Unit = {
      dictionaryEncodingEnabled = use
      sqlConfigs("parquet.enable.dictionary") = use.toString
    }

    def useSmallPages(): Unit = {
      usingSmallPages = true
      // Goes through setPageSize, so useSmallPages and setPageSize cannot both be used on one
      // config.
      setPageSize(64L)
    }

    def setPageSize(pageSize: Long): Unit = {
      val pageSizeConf = "parquet.page.size"
      // The assert stops a second page size from silently replacing the first.
      assert(!sqlConfigs.contains(pageSizeConf))
      sqlConfigs(pageSizeConf) = pageSize.toString
      this.pageSize = Some(pageSize)
    }

    def useSmallRowGroups(): Unit = {
      val rowGroupSizeConf = "parquet.block.size"
      assert(!sqlConfigs.contains(rowGroupSizeConf))
      // Sets the row group size to 64 bytes, so most rows open a new row group; like the page
      // size, it can be set once.
      sqlConfigs(rowGroupSizeConf) = "64"
      usingSmallRowGroups = true
    }

    def useTimestampType(timestampType: SQLConf.ParquetOutputTimestampType.Value): Unit = {
      val timestampTypeConf = SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE.key
      assert(!sqlConfigs.contains(timestampTypeConf))
      sqlConfigs(timestampTypeConf) = timestampType.toString
      this.timestampType = Some(timestampType)
    }

    /**
     * Sets the datetime rebase mode for reading and writing, and the INT96 rebase mode for writing.
     */
    def useRebaseMode(
        rebaseMode: SQLConf.LegacyBehaviorPolicy.Value,
        int96RebaseMode: SQLConf.LegacyBehaviorPolicy.Value): Unit = {
      // Read and write rebase share one mode so data written is read back under the same rule; the
      // INT96 mode is set for writing only.
      sqlConfigs(SQLConf.PARQUET_REBASE_MODE_IN_WRITE.key) = rebaseMode.toString
      sqlConfigs(SQLConf.PARQUET_REBASE_MODE_IN_READ.key) = rebaseMode.toString
      sqlConfigs(SQLConf.PARQUET_INT96_REBASE_MODE_IN_WRITE.key) = int96RebaseMode.toString
      this.rebaseMode = Some(rebaseMode)
      this.int96RebaseMode = Some(int96RebaseMode)
    }

    /**
     * Sets whether Photon writes Parquet files with the native writer.
     */
    def useNativeWriter(use: Boolean = true): Unit = {
      sqlConfigs(DatabricksSQLConf.PHOTON_PARQUET_WRITER_ENABLED.key) = use.toString
    }

    /**
     * Set whether Photon is enabled.
     */
    def usePhoton(use: Boolean = true): Unit = {
      sqlConfigs(DatabricksSQLConf.PHOTON_ENABLED.key) = use.toString
    }

    /**
     * Add a filtering condition.
     */
    def addFilter(label: String, expr: String): Unit = {
      filterLabel = Some(label)
      filterExpression = Some(expr)
    }

    /**
     * Format defaults to delta when setFormat was never called.
     */
    def getFormat(): String = format.getOrElse("delta")

    /**
     * Set the format for reading/writing.
     */
    def setFormat(f: String): Unit = {
      assert(format.isEmpty)
      // Only delta and parquet are accepted, and only once.
      assert(f == "delta" || f == "parquet")
      format = Some(f)
    }

    def setTimeZone(t: String): Unit = {
      sqlConfigs(SQLConf.SESSION_LOCAL_TIMEZONE.key) = t
      timeZone = Some(t)
    }

    def useChecksums(): Unit = {
      // Turns on both writing and verifying page checksums, so files written in this run are also
      // checked on read.
      sqlConfigs ++= Map(
        "parquet.page.write-checksum.enabled" -> "true",
        "parquet.page.verify-checksum.enabled" -> "true")
    }

    def useFieldId(use: Boolean): Unit = {
      sqlConfigs(SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED.key) = use.toString
    }
  }

  /**
   * Returns a [[DataFrameWriter]] that will be used to write the DataFrame to disk.
   */
  protected def getDataFrameWriter(df: DataFrame, tc: TestConfig): DataFrameWriter[Row] = {
    // Partition names are resolved from column indexes, so columns must be added to tc before this
    // call.
    val partitionCols = tc.getPartitioningColumnNames()
    // partitionBy is applied only when partition columns exist; otherwise the writer is
    // unpartitioned.
    if (partitionCols.isEmpty) {
      df.write.format(tc.getFormat())
    } else {
      df.write.format(tc.getFormat()).partitionBy(partitionCols: _*)
    }
  }

}
