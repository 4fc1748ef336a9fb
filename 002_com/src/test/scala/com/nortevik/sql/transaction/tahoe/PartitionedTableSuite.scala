/*
 * JUnit tests on one local Spark session, shared by the whole class, that write partitioned tables
 * through the DataFrame writer and through SQL. They check the log's partition columns and live
 * file entries, the directories on disk, the rows read back and the number of files a partition
 * filter scans. The helpers newDir, files and filesRead give each test a fresh location, the
 * current file entries and the scanned-file count, all on the session that startSession opens and
 * stopSession closes. The change-data tests read the log's changes between versions through
 * CDCReader.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.execution.FileSourceScanExec

/**
 * Tables partitioned by a column: writes put each partition's rows in a directory of its own and
 * record its values in the files' partition values, reads give the partition column back and
 * list only the files of the partitions that a filter on it leaves.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PartitionedTableSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // The SQL tests create catalog tables in this session's warehouse, so each test uses a table
    // name of its own.
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "PartitionedTableSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def newDir(): String =
    // A child "t" of a fresh temp directory, not yet created, so the first write makes a new table
    // there.
    new File(Files.createTempDirectory("partitioned").toFile, "t").getPath

  private def files(dir: String): Seq[actions.AddFile] =
    // update() first brings the snapshot to the latest commit, so the files of the statement just
    // run are included; allFiles holds only the live AddFile entries.
    DeltaLog.forTable(spark, dir).update().allFiles.collect().toSeq

  /** The number of files that the scan of `df` reads. */
  private def filesRead(df: DataFrame): Int =
    // Sums the files of the partitions that the first file scan of the physical plan kept after
    // pruning; get throws if the plan holds no FileSourceScanExec.
    df.queryExecution.executedPlan.collectFirst { case s: FileSourceScanExec => s }
      .get.selectedPartitions.map(_.files.size).sum

  @Test
  def dataFrameWritePartitionedBy(): Unit = {
    val dir = newDir()
    // Ids 0 to 5 with p = id % 2, so partitions 0 and 1 get three rows each.
    spark.range(6).selectExpr("id", "CAST(id % 2 AS INT) AS p")
      .write.format("delta").partitionBy("p").save(dir)

    // The append names no partition column and takes the table's, so ids 6 and 7 go to p=0 and p=1
    // again.
    spark.range(6, 8).selectExpr("id", "CAST(id % 2 AS INT) AS p")
      .write.format("delta").mode("append").save(dir)

    assertEquals(Seq("p"), DeltaLog.forTable(spark, dir).update().metadata.partitionColumns)
    assertTrue(new File(dir, "p=0").isDirectory && new File(dir, "p=1").isDirectory)
    files(dir).foreach { f =>
      // Each path is relative to the table root and starts with the directory of the file's own
      // partition value; the path is the failure message.
      assertTrue(f.path.startsWith(s"p=${f.partitionValues("p")}/"), f.path)
    }
    assertEquals(Set("0", "1"), files(dir).map(_.partitionValues("p")).toSet)
    val read = spark.read.format("delta").load(dir)
    assertEquals(Seq("id", "p"), read.columns.toSeq)
    // All eight rows come back, with p read as the INT it was written as.
    assertEquals((0L until 8L).map(i => Row(i, (i % 2).toInt)).toSet, read.collect().toSet)
  }

  @Test
  def sqlTablePrunesPartitionsAndDeletesThemWithoutReading(): Unit = {
    val dir = newDir()
    spark.sql(s"CREATE TABLE part_sql (id BIGINT, p STRING) USING delta PARTITIONED BY (p) " +
      s"LOCATION '$dir'")
    spark.sql("INSERT INTO part_sql VALUES (1, 'a'), (2, 'b'), (3, 'a')")
    // The NULL partition value goes to a directory of Hive's default-partition name, while the log
    // records it as a null value in the map.
    spark.sql("INSERT INTO part_sql VALUES (4, 'b'), (5, NULL)")
    assertEquals(Seq("p"), DeltaLog.forTable(spark, dir).update().metadata.partitionColumns)
    assertTrue(new File(dir, "p=__HIVE_DEFAULT_PARTITION__").isDirectory)
    assertTrue(files(dir).exists(f => f.partitionValues == Map("p" -> null)))

    val onlyA = spark.table("part_sql").where("p = 'a'")
    assertEquals(Set(Row(1L, "a"), Row(3L, "a")), onlyA.collect().toSet)
    // Equal counts show that the scan read only the files of a and none of b or of the null
    // partition.
    assertEquals(files(dir).count(_.partitionValues("p") == "a"), filesRead(onlyA))
    assertEquals(Seq(Row(5L)), spark.table("part_sql").where("p IS NULL").select("id").collect()
      .toSeq)

    // Compared as a Seq, so the order of the listed directory names is checked too.
    assertEquals(Seq(Row("p=__HIVE_DEFAULT_PARTITION__"), Row("p=a"), Row("p=b")),
      spark.sql("SHOW PARTITIONS part_sql").collect().toSeq)

    // Paths of every file outside b, taken before the delete; equality afterwards shows that the
    // delete removed b's files and wrote none.
    val kept = files(dir).filter(_.partitionValues("p") != "b").map(_.path).toSet
    val usage = TestUsageLogging.captureUsage(spark.sparkContext) {
      spark.sql("DELETE FROM part_sql WHERE p = 'b'")
    }
    assertEquals(kept, files(dir).map(_.path).toSet)
    // The files of the partition are removed without a scan that counts their rows.
    val stats = usage.find(_.tags.get(TagDefinitions.TAG_OP_TYPE)
      .contains("delta.dml.delete.stats")).flatMap(_.blob).map(JsonUtils.mapper.readTree).get
    // Two removed files because each INSERT wrote rows of b.
    assertEquals(2L, stats.get("numRemovedFiles").asLong)
    // No deleted-row count is recorded, since the files of the partition were dropped without
    // being read.
    assertFalse(stats.hasNonNull("numDeletedRows"), stats.toString)
    assertEquals(Set(1L, 3L, 5L),
      spark.table("part_sql").collect().map(_.getLong(0)).toSet)
  }

  @Test
  def changeDataCarriesThePartitionColumn(): Unit = {
    val dir = newDir()
    // Version 0: ids 0 and 1, each in the partition of its own string value.
    spark.range(2).selectExpr("id", "CAST(id AS STRING) AS p")
      .write.format("delta").partitionBy("p").save(dir)
    // Version 1 replaces both rows with id 2 in partition "2"; the expected changes list version
    // 0's rows as inserts and version 1 as their deletes plus the insert of 2.
    spark.range(2, 3).selectExpr("id", "CAST(id AS STRING) AS p")
      .write.format("delta").mode("overwrite").save(dir)
    val changes = CDCReader.changesToBatchDF(DeltaLog.forTable(spark, dir), 0, 1, spark)
      .select("id", "p", CDCReader.CDC_TYPE_COLUMN_NAME).collect().toSet
    // The p of each change row is the partition value of the file it came from.
    assertEquals(Set(Row(0L, "0", "insert"), Row(1L, "1", "insert"), Row(0L, "0", "delete"),
      Row(1L, "1", "delete"), Row(2L, "2", "insert")), changes)
  }

  @Test
  def changeDataFilesOfARewriteStandInThePartitionOfTheirRows(): Unit = {
    val dir = newDir()
    spark.sql(s"CREATE TABLE part_cdf (id BIGINT, p STRING) USING delta PARTITIONED BY (p) " +
      s"LOCATION '$dir' TBLPROPERTIES (delta.enableChangeDataFeed = true)")
    spark.sql("INSERT INTO part_cdf VALUES (1, 'a'), (2, 'a'), (3, 'b')")
    // The update rewrites only rows of partition a; with the feed enabled its commit also carries
    // change-data files.
    spark.sql("UPDATE part_cdf SET id = 20 WHERE id = 2")
    val deltaLog = DeltaLog.forTable(spark, dir)
    // The latest version is the commit of the update, so the range below covers that commit alone.
    val version = deltaLog.update().version
    val changes = CDCReader.changesToBatchDF(deltaLog, version, version, spark)
      .select("id", "p", CDCReader.CDC_TYPE_COLUMN_NAME).collect().toSet
    assertEquals(Set(Row(2L, "a", "update_preimage"), Row(20L, "a", "update_postimage")), changes)
    val cdcFiles = deltaLog.getChanges(version).flatMap(_._2).collect {
      case c: actions.AddCDCFile => c
    }.toSeq
    // Every change-data file of the commit must sit in partition a, the only one the update
    // touched; the file list is the failure message.
    assertTrue(cdcFiles.nonEmpty && cdcFiles.forall(_.partitionValues == Map("p" -> "a")),
      cdcFiles.toString)
  }
}
