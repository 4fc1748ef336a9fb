/*
 * Tests a Bloom filter wrapper around the Parquet format, on one local session shared by all
 * tests. The PER_CLASS lifecycle lets BeforeAll and AfterAll be instance methods. The write method
 * drives the format's write path directly, using a Hadoop job and task context and one row per
 * string. The tests check that a reader prepared with both files returns nothing from the file
 * whose index rules the value out, and that a Delta scan reads only the matching file. They also
 * check that the plain format comes back unchanged when skipping is off, which filters compile
 * against the index schema, and how options map to parameters. Settings a test changes are unset
 * in finally because the session is shared.
 */
package com.nortevik.sql.io.skipping

import java.io.File
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.{Job, TaskAttemptID, TaskType}
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.{DatabricksSparkSession, Row, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.FileSourceScanExec
import org.apache.spark.sql.execution.datasources.{FileFormat, PartitionedFile}
import org.apache.spark.sql.execution.datasources.PreparableReadFunction
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.sources.{EqualTo, GreaterThan, In, Or}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import com.nortevik.sql.DatabricksSQLConf

/**
 * A Bloom Filter file format writes an index of the indexed columns next to each data file, and
 * its reader, once prepared with the files of a partition, skips the files whose filters rule out
 * the filter's values.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BloomFilterFileFormatSuite {

  /**
   * Set in start and used by every test; stop releases it.
   */
  private var spark: SparkSession = _
  private var dir: File = _

  /**
   * Only s carries the metadata flag, so the index covers s alone; the compile test checks this
   * through extractIndexSchema.
   */
  private val schema = StructType(Seq(
    StructField("id", LongType),
    StructField("s", StringType, nullable = true,
      new MetadataBuilder().putBoolean("delta.bloomFilter.enabled", true).build())))

  @BeforeAll
  def start(): Unit = {
    // The session is created through the program's own builder rather than SparkSession.builder,
    // and the Delta test relies on it.
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("BloomFilterFileFormatSuite")
      .set("spark.ui.enabled", "false"))
    dir = Files.createTempDirectory("bloom-filter-format").toFile
  }

  @AfterAll
  def stop(): Unit = {
    FileUtils.deleteDirectory(dir)
    spark.stop()
  }

  /** Writes the values of `s` as one data file through the format and returns the file. */
  private def write(format: FileFormat, name: String, values: Seq[String]): PartitionedFile = {
    val job = Job.getInstance(spark.sessionState.newHadoopConf())
    val factory = format.prepareWrite(spark, job, Map.empty, schema)
    val context = new TaskAttemptContextImpl(
      job.getConfiguration, new TaskAttemptID("bloom", 0, TaskType.MAP, 0, 0))
    // The data file is the given name plus the extension the factory reports, placed under the
    // temp directory's URI.
    val path = new Path(dir.toURI.toString, name + factory.getFileExtension(context))
    val writer = factory.newInstance(path.toString, schema, context)
    values.zipWithIndex.foreach { case (v, i) =>
      // The id is the value's position, so "a" gets 0 and "b" gets 1.
      writer.write(InternalRow(i.toLong, UTF8String.fromString(v)))
    }
    writer.close()
    // The split covers the whole file, from offset 0 for its length on disk, with no partition
    // values.
    PartitionedFile(InternalRow.empty, SparkPath.fromPath(path), 0, new File(path.toUri).length())
  }

  @Test
  def filesWhoseFiltersRuleOutTheValueAreSkipped(): Unit = {
    // The factory can return the wrapped format itself (see the skipping-off test); the assertion
    // checks that a wrapper was made, with toString as its failure message.
    val format = BloomFilterFileFormat(spark, schema, new ParquetFileFormat)
    assertTrue(format.isInstanceOf[BloomFilterFileFormat], format.toString)
    val withA = write(format, "part-0", Seq("a", "b"))
    val withC = write(format, "part-1", Seq("c"))
    // Writing through the wrapper also leaves an index file at indexPath of the data file.
    assertTrue(new File(BloomFilterFileFormat.indexPath(withA.toPath)).isFile)

    // Only EqualTo on s is pushed, with no partition columns. Batch output is off so the reader
    // yields rows and size counts them.
    val reader = format.buildReaderWithPartitionValues(spark, schema, new StructType(), schema,
      Seq(EqualTo("s", "a")), Map(FileFormat.OPTION_RETURNING_BATCH -> "false"),
      spark.sessionState.newHadoopConf())
    val preparable = reader.asInstanceOf[PreparableReadFunction]
    // The files of the partition are handed to prepare before the reader is applied to any of
    // them; close is paired with it in finally.
    preparable.prepare(Seq(withA, withC))
    try {
      // Both rows of withA come back, including "b", so no row-level filtering happens here; only
      // whole files are skipped.
      assertEquals(2, reader(withA).size)
      // withC holds only "c", so its index rules out "a" and the file yields no rows.
      assertEquals(0, reader(withC).size)
    } finally {
      preparable.close()
    }
  }

  @Test
  def aDeltaReadSkipsTheFilesTheIndexRulesOut(): Unit = {
    val path = new File(dir, "delta").getPath
    // Three slices write each value to its own file. Copying the metadata of s onto the column
    // marks it for indexing in the Delta table.
    spark.createDataFrame(spark.sparkContext.parallelize(Seq(Row("a"), Row("b"), Row("c")), 3),
      new StructType().add("s", StringType))
      .select(col("s").as("s", schema("s").metadata)).write.format("delta").save(path)
    // Without Parquet's own filters, the scan reads the rows of each file that it does not skip.
    spark.conf.set("spark.sql.parquet.filterPushdown", "false")
    // With adaptive execution off, the scan node sits in the executed plan directly, where
    // collectFirst can find it.
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    try {
      val read = spark.read.format("delta").load(path).where("s = 'a'")
      assertEquals(Seq("a"), read.collect().map(_.getString(0)).toSeq)
      val scan = read.queryExecution.executedPlan.collectFirst { case s: FileSourceScanExec => s }
      // With pushdown off, the scan outputs every row of each file it reads: a count of 1 means
      // only the "a" file was read, where reading all three would give 3.
      assertEquals(1L, scan.get.metrics("numOutputRows").value)
    } finally {
      spark.conf.unset("spark.sql.parquet.filterPushdown")
      spark.conf.unset("spark.sql.adaptive.enabled")
    }
  }

  @Test
  def withSkippingOffTheFormatIsLeftAsItIs(): Unit = {
    val parquet = new ParquetFileFormat
    spark.conf.set(DatabricksSQLConf.BLOOMFILTER_SKIPPING_ENABLED.key, "false")
    try {
      // assertSame checks that the very same format instance is returned, not a copy or a wrapper.
      assertSame(parquet, BloomFilterFileFormat(spark, schema, parquet))
    } finally {
      spark.conf.unset(DatabricksSQLConf.BLOOMFILTER_SKIPPING_ENABLED.key)
    }
  }

  @Test
  def onlyFiltersOnIndexedValuesCompile(): Unit = {
    val indexSchema = BloomFilterFileFormat.extractIndexSchema(schema)
    assertEquals(Seq("s"), indexSchema.fieldNames.toSeq)
    // An In filter on the indexed column compiles, because each of its values can be looked up in
    // the index.
    assertTrue(BloomFilterFileFormat.compileFilter(In("s", Array("a", "b")), indexSchema).isDefined)
    // An Or can only skip a file when both of its sides can.
    assertFalse(BloomFilterFileFormat.compileFilter(
      Or(EqualTo("s", "a"), GreaterThan("s", "b")), indexSchema).isDefined)
    // id is not in the index schema, so a filter on it cannot skip a file.
    assertFalse(BloomFilterFileFormat.compileFilter(EqualTo("id", 1L), indexSchema).isDefined)
  }

  @Test
  def optionsOverrideTheParametersAndAreChecked(): Unit = {
    // Short keys such as "fpp" override their parameter, and keys that are left out keep the
    // default.
    val parameters = BloomFilterFileFormat.Parameters.fromShortOptions(Map("fpp" -> "0.5"))
    assertEquals(0.5d, parameters.fpp)
    assertEquals(BloomFilterFileFormat.Parameters.default.numItemsPerFile,
      parameters.numItemsPerFile)
    // fromOptions takes the full metadata key names and rejects an fpp of 0.
    assertThrows(classOf[IllegalArgumentException],
      () => BloomFilterFileFormat.Parameters.fromOptions(Map("delta.bloomFilter.fpp" -> "0")))
  }
}
