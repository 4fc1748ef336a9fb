/*
 * Runs the table commands directly through their run methods on one shared session. These are
 * truncate, vacuum, restore, fsck repair, symlink manifest generation, describe detail and show
 * partitions. Tables are directories written through the "delta" source by newTable and write,
 * each write adding one file. Checks read rows, the log's version and file count, the latest
 * history entry, and the files on disk. Most tests also check that the command fails on a
 * directory that is not a table. Restore is tried again after vacuum to show that a version whose
 * files were deleted cannot be restored.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.nortevik.sql.transaction.directory.VacuumTableCommand
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog, DeltaOperations, DeltaTableIdentifier, RestoreTableCommandEdge}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.types.{LongType, StructType}

/**
 * The table commands (truncate, vacuum, restore, fsck repair, generate, describe detail, show
 * partitions) on tables written through the "delta" data source in a session of the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaTableCommandsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any session left by another suite, so getOrCreate builds one with this warehouse.
    SparkSession.getDefaultSession.orElse(SparkSession.getActiveSession).foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("DeltaTableCommandsSuite")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.warehouse.dir",
        Files.createTempDirectory("delta-commands").toFile.getPath))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def newTable(prefix: String, ids: Seq[Long]): String = {
    val dir = Files.createTempDirectory(prefix).toFile.getPath
    write(dir, ids, SaveMode.Append)
    dir
  }

  private def write(dir: String, ids: Seq[Long], mode: SaveMode): Unit = {
    val session = spark
    import session.implicits._
    // coalesce(1) makes each write exactly one data file, which the file counts and version
    // numbers below rely on.
    ids.toDF("id").coalesce(1).write.format("delta").mode(mode).save(dir)
  }

  private def read(dir: String): Set[Long] =
    spark.read.format("delta").load(dir).collect().map(_.getLong(0)).toSet

  private def log(dir: String): DeltaLog = DeltaLog.forTable(spark, dir)

  private def dataFiles(dir: String): Set[String] =
    // Lists data file names on disk, leaving out names starting with '.' or '_', which excludes
    // _delta_log.
    new File(dir).listFiles().filter(f => f.isFile && !f.getName.startsWith(".") &&
      !f.getName.startsWith("_")).map(_.getName).toSet

  private def lastOperation(dir: String): String =
    DescribeDeltaHistory(Some(dir), None, Some(1)).history(spark).head.getString(2)

  @Test
  def truncateRemovesAllFilesInOneCommit(): Unit = {
    val dir = newTable("truncate", Seq(1L, 2L))
    write(dir, Seq(3L), SaveMode.Append)
    assertEquals(2L, log(dir).update().numOfFiles)

    // The two appends were versions 0 and 1, so the truncate commits version 2 with zero files
    // left.
    TruncateDeltaTableCommand(DeltaTableIdentifier(path = Some(dir))).run(spark)
    val snapshot = log(dir).update()
    assertEquals(2L, snapshot.version)
    assertEquals(0L, snapshot.numOfFiles)
    assertEquals(Set.empty[Long], read(dir))
    assertEquals("TRUNCATE", lastOperation(dir))

    val notATable = Files.createTempDirectory("not-delta").toFile.getPath
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      TruncateDeltaTableCommand(DeltaTableIdentifier(path = Some(notATable))).run(spark))
    assertTrue(e.getMessage.contains("is not a Delta table"))
  }

  @Test
  def vacuumDeletesUnreferencedFilesOlderThanTheRetention(): Unit = {
    val dir = newTable("vacuum", Seq(1L))
    val first = dataFiles(dir)
    write(dir, Seq(2L), SaveMode.Overwrite)
    val current = dataFiles(dir) -- first
    // A stray file, written eight days ago, and a fresh one.
    val oldStray = new File(dir, "old-stray.parquet")
    Files.write(oldStray.toPath, Array[Byte](1))
    // Dated eight days back, older than the default retention as this test expects; new-stray
    // keeps the current time.
    oldStray.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
    Files.write(new File(dir, "new-stray.parquet").toPath, Array[Byte](1))

    // The default retention deletes only the old stray file; the overwritten file is kept by its
    // recent tombstone.
    val dryRun = VacuumTableCommand(Some(dir), None, None, dryRun = true, Map.empty).run(spark)
    assertEquals(Seq(new Path(oldStray.toURI).toString),
      dryRun.map(r => new Path(r.getString(0)).toString))
    assertTrue(oldStray.exists())
    VacuumTableCommand(Some(dir), None, None, dryRun = false, Map.empty).run(spark)
    assertFalse(oldStray.exists())
    // The overwritten first file, the current file and the fresh stray all remain.
    assertEquals(first ++ current + "new-stray.parquet", dataFiles(dir))

    // With no retention every file the snapshot does not hold goes.
    Thread.sleep(10)
    VacuumTableCommand(Some(dir), None, Some(0.0), dryRun = false, Map.empty).run(spark)
    assertEquals(current, dataFiles(dir))
    assertEquals(Set(2L), read(dir))
    // Only data files go; the log directory remains.
    assertTrue(new File(dir, "_delta_log").isDirectory)

    val notATable = Files.createTempDirectory("not-delta").toFile.getPath
    assertThrows(classOf[DeltaAnalysisException], () =>
      VacuumTableCommand(Some(notATable), None, None, dryRun = false, Map.empty).run(spark))
  }

  @Test
  def restoreCommitsTheFilesOfAnOlderVersion(): Unit = {
    val dir = newTable("restore", Seq(1L, 2L))
    write(dir, Seq(3L), SaveMode.Append)
    // Version 0 holds ids 1 and 2, version 1 adds 3, and version 2 overwrites with 9.
    write(dir, Seq(9L), SaveMode.Overwrite)
    val table = DeltaTableV2(spark, new Path(dir))

    val result = RestoreTableCommandEdge(table, Some(0L), None).run(spark)
    assertEquals(Seq(1L, 1L), result.head.toSeq)
    assertEquals(Set(1L, 2L), read(dir))
    // The restore commits version 3 on top of versions 0 to 2 and brings back ids 1 and 2.
    assertEquals(3L, log(dir).update().version)
    assertEquals("RESTORE", lastOperation(dir))

    // As of a timestamp: the latest commit written at or before it, here version 3.
    val now = new java.sql.Timestamp(System.currentTimeMillis() + 1000).toString
    RestoreTableCommandEdge(table, None, Some(now)).run(spark)
    assertEquals(Set(1L, 2L), read(dir))

    // Version 10 does not exist, and a timestamp before the table's first commit matches no
    // version.
    assertThrows(classOf[DeltaAnalysisException], () =>
      RestoreTableCommandEdge(table, Some(10L), None).run(spark))
    assertThrows(classOf[DeltaAnalysisException], () =>
      RestoreTableCommandEdge(table, None, Some("2000-01-01 00:00:00")).run(spark))

    // Once vacuum deleted the files of version 1, it cannot be restored.
    Thread.sleep(10)
    // Zero retention deletes every data file the current snapshot does not hold, including the
    // overwrite's file of id 9.
    VacuumTableCommand(Some(dir), None, Some(0.0), dryRun = false, Map.empty).run(spark)
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      RestoreTableCommandEdge(table, Some(2L), None).run(spark))
    assertTrue(e.getMessage.contains("missing from storage"))
    // The failed restore leaves the table as it was.
    assertEquals(Set(1L, 2L), read(dir))
  }

  @Test
  def fsckRepairRemovesEntriesOfMissingFiles(): Unit = {
    val dir = newTable("fsck", Seq(1L))
    write(dir, Seq(2L), SaveMode.Append)
    spark.catalog.createTable("fsck_table", "delta", Map("path" -> dir))
    // Deletes one file the snapshot lists, so the log references a file missing from disk.
    val lost = log(dir).update().allFiles.collect().head.path
    new File(dir, lost).delete()

    val dryRun = FsckRepairTableCommand(TableIdentifier("fsck_table"), None, dryRun = true)
      .run(spark)
    // The dry run returns the missing path as the log records it and commits nothing, leaving
    // version 1.
    assertEquals(Seq(lost), dryRun.map(_.getString(0)))
    assertEquals(1L, log(dir).update().version)

    FsckRepairTableCommand(TableIdentifier("fsck_table"), None, dryRun = false).run(spark)
    val snapshot = log(dir).update()
    assertEquals(2L, snapshot.version)
    // The repair commits version 2, keeping only the remaining file.
    assertEquals(1L, snapshot.numOfFiles)
    assertEquals("FSCK", lastOperation(dir))
    assertEquals(1, read(dir).size)

    // Nothing missing: nothing to commit.
    assertEquals(Nil, FsckRepairTableCommand(TableIdentifier("fsck_table"), Some(dir),
      dryRun = false).run(spark))
    assertEquals(2L, log(dir).update().version)
  }

  @Test
  def generateWritesTheSymlinkManifest(): Unit = {
    val dir = newTable("generate", Seq(1L))
    write(dir, Seq(2L), SaveMode.Append)
    spark.catalog.createTable("generate_table", "delta", Map("path" -> dir))

    DeltaGenerateCommand("symlink_format_manifest", TableIdentifier("generate_table"), Map.empty)
      .run(spark)
    val deltaLog = log(dir)
    // Each manifest line is a data file's log path resolved against the table's data path.
    val expected = deltaLog.update().allFiles.collect()
      .map(f => new Path(deltaLog.dataPath, f.path).toString).toSet
    val manifest = new File(dir, "_symlink_format_manifest/manifest")
    val lines = new String(Files.readAllBytes(manifest.toPath), StandardCharsets.UTF_8)
      .split("\n").toSet
    assertEquals(expected, lines)

    // An unknown mode name fails with IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () =>
      DeltaGenerateCommand("other_mode", TableIdentifier("generate_table"), Map.empty).run(spark))
  }

  @Test
  def describeDetailAndShowPartitionsReadTheSnapshot(): Unit = {
    val dir = Files.createTempDirectory("partitioned").toFile.getPath
    val schema = new StructType().add("id", LongType).add("p", LongType)
    // These entries exist only in the log and no file is written, so describe detail and show
    // partitions read the snapshot, not the disk.
    def add(path: String, p: String): AddFile =
      AddFile(path, Map("p" -> p), size = 5L, modificationTime = 1L, dataChange = true)
    log(dir).startTransaction().commit(Seq(
      Metadata(schemaString = schema.json, partitionColumns = Seq("p")),
      add("p=2/a.parquet", "2"), add("p=1/b.parquet", "1"), add("p=1/c.parquet", "1")),
      DeltaOperations.Write(SaveMode.Append))

    // Column 0 is the format, 4 the location, 7 the partition columns, 8 the file count and 9 the
    // total size; three files of size 5 give 15.
    val detail = DescribeDeltaDetailCommand(Some(dir), None, Map.empty).run(spark).head
    assertEquals("delta", detail.getString(0))
    assertEquals(log(dir).dataPath.toString, detail.getString(4))
    assertEquals(Seq("p"), detail.getSeq[String](7))
    assertEquals(3L, detail.getLong(8))
    assertEquals(15L, detail.getLong(9))

    val partitions = ShowPartitionsDeltaCommand(DeltaTableIdentifier(path = Some(dir)))
      .run(spark).map(_.getString(0))
    // One row per distinct value, p=1 before p=2, though p=2 was added first and p=1 has two
    // files.
    assertEquals(Seq("p=1", "p=2"), partitions)

    val unpartitioned = newTable("unpartitioned", Seq(1L))
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      ShowPartitionsDeltaCommand(DeltaTableIdentifier(path = Some(unpartitioned))).run(spark))
    // A table without partition columns is rejected with a "not partitioned" message.
    assertTrue(e.getMessage.contains("not partitioned"))
    val notATable = Files.createTempDirectory("not-delta").toFile.getPath
    assertThrows(classOf[DeltaAnalysisException], () =>
      DescribeDeltaDetailCommand(Some(notATable), None, Map.empty).run(spark))
  }
}
