package com.nortevik.sql.transaction.tahoe.commands.cdc

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.{AddCDCFile, AddFile}
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * The change data that DELETE, UPDATE and MERGE write when they rewrite files of a table with
 * change data feed, run as SQL in a session of the runtime: the change feed holds the rows they
 * changed, and the table's data files never hold the change type column.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChangeDataWriteSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "ChangeDataWriteSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private var tables = 0

  /** A catalog table with change data feed of the rows (1, a) to (4, d); its name and log. */
  private def newTable(): (String, DeltaLog) = {
    tables += 1
    val name = s"cdfwrite_t$tables"
    spark.sql(s"CREATE TABLE $name (id BIGINT, v STRING) USING delta " +
      "TBLPROPERTIES ('delta.enableChangeDataFeed' = 'true')")
    spark.sql(s"INSERT INTO $name VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')")
    (name, DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(name))))
  }

  /** The change data of the last commit of the table, as (id, v, change type). */
  private def lastChanges(deltaLog: DeltaLog): Set[(Long, String, String)] = {
    val version = deltaLog.update().version
    CDCReader.changesToBatchDF(deltaLog, version, version, spark)
      .select("id", "v", CDCReader.CDC_TYPE_COLUMN_NAME).collect()
      .map(r => (r.getLong(0), r.getString(1), r.getString(2))).toSet
  }

  /** The actions of the last commit of the table. */
  private def lastActions(deltaLog: DeltaLog) = deltaLog.readDeltaFile(
    FileNames.deltaFile(deltaLog.logPath, deltaLog.update().version),
    deltaLog.newDeltaHadoopConf())

  /** Asserts that the data files the last commit added hold the table's columns only. */
  private def assertDataFilesHoldTableColumns(deltaLog: DeltaLog): Unit = {
    val added = lastActions(deltaLog).collect { case a: AddFile => a }
    assertTrue(added.nonEmpty)
    added.foreach { a =>
      val columns = spark.read.parquet(s"${deltaLog.dataPath}/${a.path}").columns.toSeq
      assertEquals(Seq("id", "v"), columns)
    }
  }

  @Test
  def deleteWritesTheDeletedRowsAsChangeData(): Unit = {
    val (table, deltaLog) = newTable()
    spark.sql(s"DELETE FROM $table WHERE id = 2")
    assertEquals(Set((2L, "b", "delete")), lastChanges(deltaLog))
    assertTrue(lastActions(deltaLog).exists(_.isInstanceOf[AddCDCFile]))
    assertDataFilesHoldTableColumns(deltaLog)
    assertEquals(Set(1L, 3L, 4L), spark.table(table).collect().map(_.getLong(0)).toSet)
  }

  @Test
  def updateWritesThePreAndPostImagesOfTheUpdatedRows(): Unit = {
    val (table, deltaLog) = newTable()
    spark.sql(s"UPDATE $table SET v = 'x' WHERE id = 3")
    assertEquals(Set((3L, "c", "update_preimage"), (3L, "x", "update_postimage")),
      lastChanges(deltaLog))
    assertDataFilesHoldTableColumns(deltaLog)
  }

  @Test
  def mergeWritesTheChangesOfItsClauses(): Unit = {
    val (table, deltaLog) = newTable()
    spark.sql(s"""MERGE INTO $table t
      |USING (SELECT * FROM VALUES (1L, 'y'), (2L, 'z'), (5L, 'e') AS s(id, v)) s
      |ON t.id = s.id
      |WHEN MATCHED AND s.id = 1 THEN UPDATE SET v = s.v
      |WHEN MATCHED THEN DELETE
      |WHEN NOT MATCHED THEN INSERT *""".stripMargin)
    assertEquals(Set((1L, "a", "update_preimage"), (1L, "y", "update_postimage"),
      (2L, "b", "delete"), (5L, "e", "insert")), lastChanges(deltaLog))
    assertDataFilesHoldTableColumns(deltaLog)
    assertEquals(Set((1L, "y"), (3L, "c"), (4L, "d"), (5L, "e")),
      spark.table(table).collect().map(r => (r.getLong(0), r.getString(1))).toSet)
  }
}
