/*
 * Runs DELETE, UPDATE, DEEP CLONE and REORG ... PURGE as SQL on small catalog tables that allow
 * deletion vectors. The session starts with persistent deletion vectors on for both delete and
 * update. Each test gets a fresh four-row, one-file table from newTable, which enables deletion
 * vectors through allowDeletionVectors in the companion object. Tests compare the rows read by
 * name with the log's AddFile entries: whether paths changed, the vector's cardinality, and record
 * counts of new files. The last test turns the delete setting off for one statement and restores
 * it in a finally block.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.io.File

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Protocol}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * DELETE and UPDATE of catalog tables that allow deletion vectors, run as SQL in a session of the
 * runtime with the commands' deletion vector settings on: the rows they delete or replace are
 * marked in deletion vectors of their files instead of the files being rewritten.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DMLWithDeletionVectorsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "DMLWithDeletionVectorsSuite",
      DeltaSQLConf.DELETE_USE_PERSISTENT_DELETION_VECTORS.key -> "true",
      DeltaSQLConf.UPDATE_USE_PERSISTENT_DELETION_VECTORS.key -> "true")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Numbers the tables so each test gets a distinct name in the one shared warehouse.
   */
  private var tables = 0

  /**
   * A catalog table of the rows (1, a) to (4, d) in one file, whose protocol and property allow
   * deletion vectors, with the further table `properties`; returns its name and log.
   */
  private def newTable(properties: (String, String)*): (String, DeltaLog) = {
    tables += 1
    val name = s"dmldv_t$tables"
    val session = spark
    import session.implicits._
    // repartition(1) puts all four rows in one file; the tests rely on this when they take head of
    // the file list.
    Seq((1L, "a"), (2L, "b"), (3L, "c"), (4L, "d")).toDF("id", "v").repartition(1)
      .write.format("delta").saveAsTable(name)
    (name, DMLWithDeletionVectorsSuite.allowDeletionVectors(spark, name, properties: _*))
  }

  private def read(table: String): Set[(Long, String)] =
    spark.table(table).collect().map(r => (r.getLong(0), r.getString(1))).toSet

  /**
   * Calls update first so the list reflects the latest commit, including any deletion vectors on
   * the files.
   */
  private def files(deltaLog: DeltaLog): Seq[AddFile] = deltaLog.update().allFiles.collect().toSeq

  @Test
  def deleteMarksTheDeletedRowsInADeletionVectorOfTheirFile(): Unit = {
    val (table, deltaLog) = newTable()
    val before = files(deltaLog)
    spark.sql(s"DELETE FROM $table WHERE id = 2")
    assertEquals(Set((1L, "a"), (3L, "c"), (4L, "d")), read(table))
    val after = files(deltaLog)
    // Unchanged paths show the file was not rewritten, and cardinality 1 counts the single deleted
    // row, id 2.
    assertEquals(before.map(_.path), after.map(_.path))
    assertEquals(1L, after.head.deletionVector.cardinality)
  }

  @Test
  def theChangeDataOfADeleteIsTheRowItsDeletionVectorMarks(): Unit = {
    val (table, deltaLog) = newTable("delta.enableChangeDataFeed" -> "true")
    spark.sql(s"DELETE FROM $table WHERE id = 2")
    val version = deltaLog.update().version
    // Reads change data for the delete's own version only, from version to version.
    val changes = CDCReader.changesToBatchDF(deltaLog, version, version, spark)
      .select("id", "v", CDCReader.CDC_TYPE_COLUMN_NAME).collect()
      .map(r => (r.getLong(0), r.getString(1), r.getString(2)))
    assertEquals(Seq((2L, "b", "delete")), changes.toSeq)
  }

  @Test
  def aSecondDeleteAddsItsRowsToTheFilesDeletionVector(): Unit = {
    val (table, deltaLog) = newTable()
    spark.sql(s"DELETE FROM $table WHERE id = 2")
    // Id 2 is already deleted, so only id 4 is newly matched. The one file's vector then counts
    // both deleted rows, 2.
    spark.sql(s"DELETE FROM $table WHERE id = 2 OR id = 4")
    assertEquals(Set((1L, "a"), (3L, "c")), read(table))
    val after = files(deltaLog)
    assertEquals(1, after.size)
    assertEquals(2L, after.head.deletionVector.cardinality)
  }

  @Test
  def aFileAllOfWhoseRowsAreDeletedIsRemoved(): Unit = {
    val (table, deltaLog) = newTable()
    // Every row matches, so the file leaves the snapshot entirely and the list is empty.
    spark.sql(s"DELETE FROM $table WHERE id > 0")
    assertEquals(Set.empty, read(table))
    assertEquals(Nil, files(deltaLog))
  }

  @Test
  def updateMarksTheOldRowsAndWritesOnlyTheUpdatedOnes(): Unit = {
    val (table, deltaLog) = newTable()
    val before = files(deltaLog)
    spark.sql(s"UPDATE $table SET v = upper(v) WHERE id > 2")
    assertEquals(Set((1L, "a"), (2L, "b"), (3L, "C"), (4L, "D")), read(table))
    // Splits the snapshot by path into the original file and the files the update wrote. The
    // original marks ids 3 and 4 (cardinality 2), and one new file holds their two updated rows.
    val (kept, added) = files(deltaLog).partition(_.path == before.head.path)
    assertEquals(2L, kept.head.deletionVector.cardinality)
    assertEquals(Seq(Some(2L)), added.map(_.numPhysicalRecords))
  }

  @Test
  def aDeepCloneCopiesTheFilesWithTheirDeletionVectors(): Unit = {
    val (table, deltaLog) = newTable()
    spark.sql(s"DELETE FROM $table WHERE id = 2")
    spark.sql(s"CREATE TABLE clone_$table DEEP CLONE $table")
    assertEquals(read(table), read(s"clone_$table"))
    val cloneLog = DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(s"clone_$table")))
    val file = files(cloneLog).head
    // Resolves the data file and the vector file against the clone's data path. Both must lie
    // directly in that directory and exist on disk, which shows the clone has its own copies.
    val copies = Seq(new Path(cloneLog.dataPath, file.path),
      file.deletionVector.absolutePath(cloneLog.dataPath))
    copies.foreach { copy =>
      assertEquals(cloneLog.dataPath.toUri.getPath, copy.getParent.toUri.getPath)
      assertTrue(new File(copy.toUri.getPath).isFile, copy.toString)
    }
    assertEquals(files(deltaLog).head.deletionVector.cardinality, file.deletionVector.cardinality)
  }

  @Test
  def reorgPurgeRewritesTheFilesWithDeletionVectors(): Unit = {
    val (table, deltaLog) = newTable()
    spark.sql(s"DELETE FROM $table WHERE id = 2")
    val before = files(deltaLog)
    spark.sql(s"REORG TABLE $table APPLY (PURGE)")
    assertEquals(Set((1L, "a"), (3L, "c"), (4L, "d")), read(table))
    val after = files(deltaLog)
    // PURGE leaves the same rows but new file paths, none carrying a deletion vector.
    assertNotEquals(before.map(_.path), after.map(_.path))
    assertTrue(after.forall(_.deletionVector == null))
  }

  @Test
  def withTheSettingOffDeleteRewritesTheFile(): Unit = {
    val (table, deltaLog) = newTable()
    val before = files(deltaLog)
    // Turned off only around this delete and set back to true in finally, so later tests in the
    // shared session see it on even if the delete throws.
    spark.conf.set(DeltaSQLConf.DELETE_USE_PERSISTENT_DELETION_VECTORS.key, "false")
    try {
      spark.sql(s"DELETE FROM $table WHERE id = 2")
    } finally {
      spark.conf.set(DeltaSQLConf.DELETE_USE_PERSISTENT_DELETION_VECTORS.key, "true")
    }
    assertEquals(Set((1L, "a"), (3L, "c"), (4L, "d")), read(table))
    val after = files(deltaLog)
    assertNotEquals(before.map(_.path), after.map(_.path))
    assertTrue(after.forall(_.deletionVector == null))
  }
}

/**
 * Holds the deletion vector setup as a function of a session and a table name alone.
 */
object DMLWithDeletionVectorsSuite {

  /**
   * Commits to the catalog table `name` the protocol and property that allow deletion vectors,
   * with the further table `properties`; returns its log.
   */
  def allowDeletionVectors(
      spark: SparkSession, name: String, properties: (String, String)*): DeltaLog = {
    val deltaLog = DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)))
    val txn = deltaLog.startTransaction()
    // The caller's properties are added first and the enabling property last, so
    // delta.enableDeletionVectors ends as true whatever properties held for it.
    val metadata = txn.metadata.copy(configuration =
      txn.metadata.configuration ++ properties + ("delta.enableDeletionVectors" -> "true"))
    // Commits protocol (3, 7) and the new metadata together in one transaction, recorded as a
    // protocol upgrade.
    txn.commit(Seq(Protocol(3, 7), metadata), DeltaOperations.UpgradeProtocol(Protocol(3, 7)))
    // Refreshes the catalog entry so later reads by name see the new protocol and property.
    spark.catalog.refreshTable(name)
    deltaLog
  }
}
