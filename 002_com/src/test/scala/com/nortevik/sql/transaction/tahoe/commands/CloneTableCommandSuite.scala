package com.nortevik.sql.transaction.tahoe.commands

import java.io.File

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, CommitInfo, RemoveFile}
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.TableAlreadyExistsException

/**
 * SHALLOW and DEEP CLONE of tables of the format, run as SQL in a session of the runtime: the
 * parser reads the statement, the table format's analysis makes it the creation of the target by
 * a [[CloneTableCommand]].
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloneTableCommandSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // A deep clone copies the files in as many tasks as the partition discovery's parallelism.
    // VACUUM may remove the files it just replaced.
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "CloneTableCommandSuite",
      "spark.sql.sources.parallelPartitionDiscovery.parallelism" -> "2",
      "spark.databricks.delta.retentionDurationCheck.enabled" -> "false",
      "spark.sql.shuffle.partitions" -> "2")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def deltaLog(name: String): DeltaLog = DeltaLog.forTable(
    spark, spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)))

  private def ids(name: String): Seq[Long] =
    spark.table(name).collect().map(_.getLong(0)).sorted.toSeq

  /** A new table of ids 0 to 9, in two files. */
  private def newSource(): String = {
    val name = s"src_${System.nanoTime()}"
    spark.sql(s"CREATE TABLE $name USING delta AS SELECT id FROM range(0, 10, 1, 2)")
    name
  }

  @Test
  def shallowAndDeepClonesReadTheSourceRows(): Unit = {
    val source = newSource()
    val sourceDir = deltaLog(source).dataPath
    spark.sql(s"CREATE TABLE shallow_${source} SHALLOW CLONE $source")
    spark.sql(s"CREATE TABLE deep_${source} DEEP CLONE $source")
    assertEquals((0L until 10L).toSeq, ids(s"shallow_$source"))
    assertEquals((0L until 10L).toSeq, ids(s"deep_$source"))

    // The shallow clone refers to the source's files where they are.
    val shallow = deltaLog(s"shallow_$source").update()
    assertEquals(2L, shallow.numOfFiles)
    shallow.allFiles.collect().foreach { f =>
      assertTrue(new Path(f.path).isAbsolute)
      assertEquals(sourceDir.toUri.getPath, new Path(f.path).getParent.toUri.getPath)
    }
    // The deep clone copied them under its own directory, by the same relative paths.
    val deep = deltaLog(s"deep_$source").update()
    val deepFiles = deep.allFiles.collect().map(_.path).sorted.toSeq
    assertEquals(deltaLog(source).update().allFiles.collect().map(_.path).sorted.toSeq, deepFiles)
    deepFiles.foreach { p =>
      assertTrue(new File(new Path(deep.deltaLog.dataPath, p).toUri.getPath).isFile)
    }
    val commit = deep.deltaLog.readDeltaFile(
      FileNames.deltaFile(deep.deltaLog.logPath, deep.version), deep.deltaLog.newDeltaHadoopConf())
    assertEquals(Seq("CLONE"), commit.collect { case c: CommitInfo => c.operation })
  }

  @Test
  def aDeepCloneAgainCopiesOnlyTheNewFiles(): Unit = {
    val source = newSource()
    val target = s"deep_$source"
    spark.sql(s"CREATE TABLE $target DEEP CLONE $source " +
      "TBLPROPERTIES (delta.appendOnly = 'true')")
    assertEquals(Some("true"),
      deltaLog(target).update().metadata.configuration.get("delta.appendOnly"))
    spark.sql(s"INSERT INTO $source VALUES (10)")

    spark.sql(s"CREATE OR REPLACE TABLE $target DEEP CLONE $source")
    assertEquals((0L to 10L).toSeq, ids(target))
    val log = deltaLog(target)
    val lastCommit = log.readDeltaFile(
      FileNames.deltaFile(log.logPath, log.update().version), log.newDeltaHadoopConf())
    assertEquals(1, lastCommit.count(_.isInstanceOf[AddFile]))
    assertEquals(0, lastCommit.count(_.isInstanceOf[RemoveFile]))
    // The properties come from the source again.
    assertEquals(None, log.update().metadata.configuration.get("delta.appendOnly"))
  }

  @Test
  def aDeepCloneCopiesTheLatestVersionOfASourceReadBefore(): Unit = {
    val source = newSource()
    assertEquals((0L until 10L).toSeq, ids(source))
    // Changes the catalog's cached relation of the source does not see, then its old files go.
    spark.range(10, 15).write.format("delta").mode("append")
      .save(deltaLog(source).dataPath.toString)
    spark.sql(s"OPTIMIZE $source").collect()
    spark.sql(s"VACUUM $source RETAIN 0 HOURS").collect()
    spark.sql(s"CREATE TABLE deep_$source DEEP CLONE $source")
    assertEquals((0L until 15L).toSeq, ids(s"deep_$source"))
  }

  @Test
  def anExistingTargetIsKeptUnlessReplaced(): Unit = {
    val source = newSource()
    val target = s"kept_$source"
    spark.sql(s"CREATE TABLE $target USING delta AS SELECT 42L AS id")
    assertThrows(classOf[TableAlreadyExistsException],
      () => spark.sql(s"CREATE TABLE $target SHALLOW CLONE $source"))
    spark.sql(s"CREATE TABLE IF NOT EXISTS $target SHALLOW CLONE $source")
    assertEquals(Seq(42L), ids(target))
    spark.sql(s"REPLACE TABLE $target SHALLOW CLONE $source")
    assertEquals((0L until 10L).toSeq, ids(target))
  }

  @Test
  def onlyATableOfTheFormatIsCloned(): Unit = {
    val name = s"parquet_${System.nanoTime()}"
    spark.sql(s"CREATE TABLE $name USING parquet AS SELECT 1L AS id")
    assertThrows(classOf[DeltaAnalysisException],
      () => spark.sql(s"CREATE TABLE clone_$name DEEP CLONE $name"))
  }
}
