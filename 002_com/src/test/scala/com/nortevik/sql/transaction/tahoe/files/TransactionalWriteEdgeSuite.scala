/*
 * Covers copying Parquet files into a table as they are. Tests check whether a directory's files
 * are eligible against a transaction's metadata, copy them as added files with statistics, and
 * write a plain Parquet scan through the table format so its files are copied rather than
 * rewritten. Sources are temp directories of small Parquet files, and one session with a
 * partition-discovery parallelism of two serves all tests.
 */
package com.nortevik.sql.transaction.tahoe.files

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.execution.datasources.{FileIndex, HadoopFsRelation, LogicalRelation}

/**
 * Parquet files of a directory copied as they are into a table of the format, in a session of
 * the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TransactionalWriteEdgeSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // The copies and footer reads run in as many tasks as partition discovery would.
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "TransactionalWriteEdgeSuite",
      "spark.sql.sources.parallelPartitionDiscovery.parallelism" -> "2")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Returns a child path that does not exist yet, so a writer can create it.
   */
  private def newDir(): String = Files.createTempDirectory("twe").resolve("d").toString

  /** A directory of Parquet files of (id, v) rows. */
  private def parquetDir(rows: (Long, String)*): String = {
    val dir = newDir()
    val session = spark
    import session.implicits._
    // repartition(rows.size) puts the rows in as many partitions as there are rows; the tests
    // count the files written rather than assume that number.
    rows.toDF("id", "v").repartition(rows.size).write.parquet(dir)
    dir
  }

  /**
   * Takes the location of the first file relation in the analyzed plan of a Parquet read; get
   * throws if the plan has none.
   */
  private def fileIndex(dir: String): FileIndex =
    spark.read.parquet(dir).queryExecution.analyzed.collectFirst {
      case LogicalRelation(r: HadoopFsRelation, _, _, _) => r.location
    }.get

  /** An empty table of (id, v) columns. */
  private def newTable(): DeltaLog = {
    val dir = newDir()
    val session = spark
    import session.implicits._
    // An empty write creates the table with the (id, v) schema that sources are checked against.
    Seq.empty[(Long, String)].toDF("id", "v").write.format("delta").save(dir)
    DeltaLog.forTable(spark, dir)
  }

  @Test
  def copiesEligibleParquetFilesWithTheirStats(): Unit = {
    val source = parquetDir((1L, "a"), (2L, "b"))
    val log = newTable()
    val txn = log.startTransaction()
    val conf = log.newDeltaHadoopConf()

    // Returns Some with the files when the source fits the table's metadata, and None otherwise.
    val eligible = TransactionalWriteEdge.getFilesIfEligible(
      spark, conf, fileIndex(source), txn.metadata)
    assertTrue(eligible.isDefined)
    val added = TransactionalWriteEdge.copyParquetFiles(
      spark, new Path(source), log.dataPath, sourceIsDelta = false, eligible.get, txn)

    val sourceFiles = new Path(source).getFileSystem(conf).listStatus(new Path(source))
      .count(_.getPath.getName.endsWith(".parquet"))
    assertEquals(sourceFiles, added.size)
    // Each added path is relative, so it resolves against the table directory.
    added.foreach(f => assertFalse(new Path(f.path).isAbsolute))
    // Stats count one logical record per source row, two in all.
    assertEquals(2L, added.flatMap(_.numLogicalRecords).sum)
    txn.commit(added, DeltaOperations.Write(SaveMode.Append))
    val rows = spark.read.format("delta").load(log.dataPath.toString).collect()
      .map(r => (r.getLong(0), r.getString(1))).toSet
    assertEquals(Set((1L, "a"), (2L, "b")), rows)
    // The source files stay where they were.
    assertEquals(2L, spark.read.parquet(source).count())
  }

  @Test
  def filesOfAnotherSchemaAreNotEligible(): Unit = {
    val source = newDir()
    // Columns id and other do not match the table's id and v, so the check returns None.
    spark.range(3).selectExpr("id", "id * 2 AS other").write.parquet(source)
    val log = newTable()

    assertEquals(None, TransactionalWriteEdge.getFilesIfEligible(
      spark, log.newDeltaHadoopConf(), fileIndex(source), log.startTransaction().metadata))
  }

  @Test
  def writesOfAPlainParquetScanCopyItsFiles(): Unit = {
    val source = parquetDir((1L, "a"), (2L, "b"))
    val copied = newDir()
    spark.read.parquet(source).write.format("delta").save(copied)
    val files = DeltaLog.forTable(spark, copied).update().allFiles.collect()
    assertEquals(new File(source).list().count(_.endsWith(".parquet")), files.length)
    // Each copied file is expected to keep the part-r-00000- name prefix.
    files.foreach(f => assertTrue(f.path.startsWith("part-r-00000-"), f.path))
    assertEquals(Set((1L, "a"), (2L, "b")), spark.read.format("delta").load(copied).collect()
      .map(r => (r.getLong(0), r.getString(1))).toSet)

    // Another partitioning: the rows are written anew, into the table's partition directories.
    val partitioned = newDir()
    spark.read.parquet(source).write.format("delta").partitionBy("v").save(partitioned)
    // Every file sits under a v= partition directory, and both rows are read back.
    DeltaLog.forTable(spark, partitioned).update().allFiles.collect()
      .foreach(f => assertTrue(f.path.startsWith("v="), f.path))
    assertEquals(2L, spark.read.format("delta").load(partitioned).count())
  }
}
