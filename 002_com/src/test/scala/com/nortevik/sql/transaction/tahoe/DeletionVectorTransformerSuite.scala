/*
 * Checks how a DELETE that marks rows in a deletion vector fares when a compaction of the same
 * files commits between the DELETE's start and its commit. Each test builds a two-file table with
 * newTable, then starts the DELETE transaction. It then writes the deletion vector with deleteRows
 * and commits the rewrite with compact, before the DELETE commits. commitActions and deletedRows
 * read back what the DELETE wrote. The transformation flags are switched on per test by
 * enableTransformations and unset after each test, so a test that never calls it runs with them
 * unset.
 */
package com.nortevik.sql.transaction.tahoe

import java.nio.file.Files
import java.util.{ConcurrentModificationException, UUID}

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, CommitInfo, CompactionInfo,
  DeletionVectorDescriptor, Metadata, Protocol, RemoveFile}
import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray,
  RoaringBitmapArrayFormat, StoredBitmap}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.junit.jupiter.api.{AfterAll, AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.functions.col

/**
 * A DELETE that marks rows of a file deleted in a deletion vector, committed after a compaction
 * rewrote that file: the transaction's conflict check carries the deleted rows over to the
 * compacted file through [[DeletionVectorTransformer]].
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeletionVectorTransformerSuite {

  /**
   * One session for all tests, which the per-class lifecycle makes possible; started in
   * startSession and stopped in stopSession.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "DeletionVectorTransformerSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Unsets both flags after every test so that each test starts with the flags unset;
   * withoutTransformationsTheSameConflictFailsTheCommit depends on this.
   */
  @AfterEach
  def resetConf(): Unit = Seq(
    DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_ENABLED,
    DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_BT_AGAINST_COMPACTIONS
  ).foreach(entry => spark.conf.unset(entry.key))

  /**
   * Sets both transformation flags, the general one and the one for compactions, to true in the
   * shared session.
   */
  private def enableTransformations(): Unit = Seq(
    DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_ENABLED,
    DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_BT_AGAINST_COMPACTIONS
  ).foreach(entry => spark.conf.set(entry.key, "true"))

  /** A table that may have deletion vectors, of ids 0 to 4 and 5 to 9 in two files. */
  private def newTable(): (DeltaLog, Seq[AddFile]) = {
    // A fresh temporary directory per call, so every table gets its own log, starting at version
    // 0.
    val deltaLog = DeltaLog.forTable(spark, Files.createTempDirectory("dv-conflict").toFile.getPath)
    val txn = deltaLog.startTransaction()
    val metadata = Metadata(
      schemaString = spark.range(1).schema.json,
      configuration = Map("delta.enableDeletionVectors" -> "true"))
    txn.updateMetadata(metadata)
    // Two partitions of ids 0 to 9 give two data files, ids 0 to 4 and 5 to 9; writeFiles returns
    // them in no promised order, hence the sort by firstId.
    val files = txn.writeFiles(spark.range(0, 10, 1, 2).toDF())
    // Commits version 0 with protocol (3, 7) and the metadata that enables deletion vectors,
    // together with the two files.
    txn.commit(Protocol(3, 7) +: metadata +: files, DeltaOperations.Write(SaveMode.Append))
    (deltaLog, files.sortBy(f => firstId(deltaLog, f)))
  }

  /**
   * Reads the data file itself, bypassing the log, and takes the smallest id; used only to put the
   * files in id order.
   */
  private def firstId(deltaLog: DeltaLog, file: AddFile): Long =
    spark.read.parquet(new org.apache.hadoop.fs.Path(deltaLog.dataPath, file.path).toString)
      .agg(org.apache.spark.sql.functions.min(col("id"))).head().getLong(0)

  /** `rows` of `file` marked deleted in a deletion vector written under the table. */
  private def deleteRows(deltaLog: DeltaLog, file: AddFile, rows: Long*): (AddFile, RemoveFile) = {
    // The bitmap is serialized in the portable format and written under a path derived from a
    // fresh UUID, so no two calls share a file.
    val store = DeletionVectorStoreEdge.createInstance(deltaLog.newDeltaHadoopConf())
    val id = UUID.randomUUID()
    val bitmap = RoaringBitmapArray(rows: _*)
    val data = bitmap.serializeAsByteArray(RoaringBitmapArrayFormat.Portable)
    val writer = store.createWriter(store.pathWithFileSystem(
      DeletionVectorDescriptor.assembleDeletionVectorPath(deltaLog.dataPath, id)))
    // The writer is closed even if the write fails; the returned range gives the offset at which
    // this bitmap starts in its file.
    val range = try writer.write(data) finally writer.close()
    // Row numbers are positions within the file, not ids: row 1 of the file holding ids 5 to 9 is
    // id 6.
    file.removeRows(spark, DeletionVectorDescriptor.onDiskWithRelativePath(
      id, sizeInBytes = data.length, cardinality = bitmap.cardinality,
      offset = Some(range.offset)), updateStats = true)
  }

  /**
   * Compacts `files` into one new file, their rows in order, as OPTIMIZE does with the
   * compaction information of each file.
   */
  private def compact(deltaLog: DeltaLog, files: Seq[AddFile], zOrderBy: Seq[String]): AddFile = {
    val txn = deltaLog.startTransaction()
    // The union keeps the order of files and coalesce(1) makes one partition, so the compacted
    // file holds the rows of the first file, then those of the second.
    val rows = files.map { f =>
      spark.read.parquet(new org.apache.hadoop.fs.Path(deltaLog.dataPath, f.path).toString)
    }.reduce(_ union _).coalesce(1)
    // dataChange = false marks the new file as a rearrangement of existing rows.
    val compacted = txn.writeFiles(rows).head.copy(dataChange = false)
    // offset is the position in the compacted file where the next source file's rows begin; it
    // starts at 0 for the first file.
    var offset = 0L
    val removes = files.map { f =>
      // With the two 5-row files, the first gets CompactionInfo(0, 5) and the second
      // CompactionInfo(5, 5), so row r of the second file becomes row 5 + r of the compacted file.
      val info = CompactionInfo(offset, f.numPhysicalRecords.get)
      offset += f.numLogicalRecords.get
      // Each removal carries its compaction information and is tagged with the path of the file it
      // was compacted into.
      f.removeWithTimestamp(dataChange = false, compactionInfo = Some(info))
        .copyWithJsonTagValues(RemoveFile.COMPACTED_INTO_JSON_TAG, Array(compacted.path))
    }
    // The z-order columns passed here go into the OPTIMIZE operation;
    // aZOrderedCompactionOrAnotherDeleteIsAConflict passes a non-empty list.
    txn.commit(removes :+ compacted, DeltaOperations.Optimize(Nil, zOrderBy, 0, false))
    compacted
  }

  /**
   * Reads the actions of one commit straight from that version's delta file.
   */
  private def commitActions(deltaLog: DeltaLog, version: Long): Seq[Action] =
    deltaLog.readDeltaFile(FileNames.deltaFile(deltaLog.logPath, version),
      deltaLog.newDeltaHadoopConf())

  private def deletedRows(deltaLog: DeltaLog, file: AddFile): Seq[Long] = {
    val store = DeletionVectorStoreEdge.createInstance(deltaLog.newDeltaHadoopConf())
    val rows = ArrayBuffer[Long]()
    // Loads the file's deletion vector from storage and collects its row numbers; a roaring bitmap
    // iterates them in ascending order.
    StoredBitmap.create(file.deletionVector, deltaLog.dataPath).load(store).forEach(rows += _)
    rows.toSeq
  }

  @Test
  def aDeleteCommittedAfterACompactionMarksTheRowsOfTheCompactedFile(): Unit = {
    enableTransformations()
    val (deltaLog, Seq(first, second)) = newTable()
    // Started before the compaction, so the DELETE reads version 0; the compaction then commits
    // version 1 and the DELETE can only land at version 2.
    val delete = deltaLog.startTransaction()
    val (withDeletedRows, removed) = deleteRows(deltaLog, second, 1L, 3L)

    // Rewrites both files, including the second file that the pending DELETE has just replaced.
    val compacted = compact(deltaLog, Seq(first, second), zOrderBy = Nil)
    // The commit succeeds despite the concurrent compaction and returns version 2.
    assertEquals(2L, delete.commit(Seq(removed, withDeletedRows), DeltaOperations.Delete(Nil)))

    // The DELETE now removes the compacted file and adds it back with the rows deleted: rows 1
    // and 3 of the second file are rows 6 and 8 of the compacted one.
    val actions = commitActions(deltaLog, 2)
    // The DELETE's own AddFile, which named the second file, is gone; only the rewritten compacted
    // file is added.
    val added = actions.collect { case a: AddFile => a }
    assertEquals(Seq(compacted.path), added.map(_.path))
    assertEquals(Seq(compacted.path), actions.collect { case r: RemoveFile => r.path })
    assertEquals(Seq(6L, 8L), deletedRows(deltaLog, added.head))
    // The commit info records version 1, the compaction, as the commit whose conflict was
    // resolved.
    assertEquals(Seq(Seq(1L)),
      actions.collect { case c: CommitInfo => c.physicalConflictCommitIds })
    val snapshot = deltaLog.update()
    assertEquals(Seq(compacted.path), snapshot.allFiles.collect().map(_.path).toSeq)
    // 10 rows minus the 2 marked deleted leave 8 logical records in the one remaining file.
    assertEquals(Some(8L), snapshot.allFiles.collect().head.numLogicalRecords)
  }

  @Test
  def withoutTransformationsTheSameConflictFailsTheCommit(): Unit = {
    // Flags left unset, so the same DELETE-after-compaction order must fail.
    val (deltaLog, Seq(first, second)) = newTable()
    val delete = deltaLog.startTransaction()
    val (withDeletedRows, removed) = deleteRows(deltaLog, first, 0L)
    compact(deltaLog, Seq(first, second), zOrderBy = Nil)
    assertThrows(classOf[ConcurrentModificationException],
      () => delete.commit(Seq(removed, withDeletedRows), DeltaOperations.Delete(Nil)))
  }

  @Test
  def aZOrderedCompactionOrAnotherDeleteIsAConflict(): Unit = {
    enableTransformations()
    val (deltaLog, Seq(first, second)) = newTable()
    val delete = deltaLog.startTransaction()
    val (withDeletedRows, removed) = deleteRows(deltaLog, first, 0L)
    // The same sequence, but the compaction names z-order columns, and the commit is refused even
    // with the flags set.
    compact(deltaLog, Seq(first, second), zOrderBy = Seq("id"))
    assertThrows(classOf[ConcurrentModificationException],
      () => delete.commit(Seq(removed, withDeletedRows), DeltaOperations.Delete(Nil)))

    // Two deletes of rows of the same file: neither only rearranges rows.
    val (otherLog, Seq(file, _)) = newTable()
    val firstDelete = otherLog.startTransaction()
    // Both DELETEs start from the same snapshot; once the first commits, the second finds its file
    // already rewritten.
    val secondDelete = otherLog.startTransaction()
    val (one, oneRemoved) = deleteRows(otherLog, file, 0L)
    val (two, twoRemoved) = deleteRows(otherLog, file, 1L)
    firstDelete.commit(Seq(oneRemoved, one), DeltaOperations.Delete(Nil))
    assertThrows(classOf[ConcurrentModificationException],
      () => secondDelete.commit(Seq(twoRemoved, two), DeltaOperations.Delete(Nil)))
  }
}
