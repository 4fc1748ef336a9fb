/*
 * Tests for a transaction log kept as JSON commit files under `_delta_log`. Each test makes its
 * own table in a fresh temp directory, commits actions through transactions from
 * `DeltaLog.startTransaction`, and then reads snapshots back to check versions, files, removes,
 * app transactions, row ids and configuration. In the conflict tests, two transactions are started
 * on the same version before either one commits, so the order of the `startTransaction` and
 * `commit` calls decides each case. `DeltaLog` instances are cached per path, so the replay tests
 * call `clearCache` to force a fresh instance to read the files again.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files
import java.util.ConcurrentModificationException

import scala.util.Try

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, CommitInfo, Metadata,
  Protocol, SetTransaction}
import com.nortevik.sql.transaction.tahoe.commands.DeletionVectorUtils
import com.nortevik.sql.transaction.tahoe.files.TransactionalWriteOptions
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{SaveMode, SparkSession}

/**
 * Commits through [[OptimisticTransaction]] into the JSON log under `_delta_log`, and the
 * snapshots that [[DeltaLog]] replays from it.
 */
class DeltaLogSuite {

  /**
   * Every test shares one session through `getOrCreate` and keeps apart from the others only by
   * writing to its own temp directory.
   */
  private def session(): SparkSession = DatabricksTestSession.getOrCreate()

  /**
   * Builds an unpartitioned add with a fixed size of 10 and no stats, so it carries no record
   * count; the row-id test shows that such a file gets no `baseRowId`.
   */
  private def addFile(path: String): AddFile =
    AddFile(path, Map.empty, size = 10L, modificationTime = 1L, dataChange = true)

  @Test
  def commitsAndReplaysTheLog(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("delta-log").toFile
    val log = DeltaLog.forTable(spark, dir.getPath)
    // Nothing has been committed yet, so there is no log to find.
    assertFalse(log.tableExists)

    val write = DeltaOperations.Write(SaveMode.Append)
    // The checkpoint interval is stored as the string "5", and the check against the replayed
    // snapshot reads it back as the Int 5.
    val metadata = Metadata(configuration = Map("delta.checkpointInterval" -> "5"))
    // The first commit creates the table, so it carries the metadata and returns version 0.
    assertEquals(0L, log.startTransaction().commit(Seq(metadata, addFile("a")), write))
    val txn = log.startTransaction()
    // The transaction's snapshot is the version it read (0), so this is the add of "a" that the
    // next commit removes.
    val a = txn.snapshot.allFiles.collect().head
    // Version 1 removes "a", adds "b" and records version 3 for the app id "app".
    assertEquals(1L, txn.commit(
      Seq(a.removeWithTimestamp(), addFile("b"), SetTransaction("app", 3L, None)), write))

    // Commit files are named by their version, zero-padded to 20 digits.
    assertTrue(new File(dir, "_delta_log/00000000000000000000.json").isFile)
    assertTrue(new File(dir, "_delta_log/00000000000000000001.json").isFile)

    // A fresh log reads the same state back from the files.
    DeltaLog.clearCache()
    // The cache was cleared and this path is given as a URI, so this snapshot comes from replaying
    // versions 0 and 1 from disk.
    val snapshot = DeltaLog.forTable(spark, new Path(dir.toURI)).update()
    assertEquals(1L, snapshot.version)
    assertEquals(Seq("b"), snapshot.allFiles.collect().map(_.path).toSeq)
    // The remove of "a" stays in the snapshot as a tombstone, which makes one remove.
    assertEquals(1L, snapshot.numOfRemoves)
    assertEquals(Map("app" -> 3L), snapshot.transactions)
    assertEquals(metadata.id, snapshot.metadata.id)
    assertEquals(5, DeltaConfigs.CHECKPOINT_INTERVAL.fromMetaData(snapshot.metadata))
    // Time travel to version 0 still sees only "a".
    assertEquals(Seq("a"), log.getSnapshotAt(0L).allFiles.collect().map(_.path).toSeq)
  }

  @Test
  def concurrentCommitsConflictOnlyWhenTheyOverlap(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("delta-conflict").toFile
    val log = DeltaLog.forTable(spark, dir.getPath)
    val write = DeltaOperations.Write(SaveMode.Append)
    // Version 0: table metadata and file "a".
    log.startTransaction().commit(Seq(Metadata(), addFile("a")), write)

    // Two blind appends read version 0: the second goes in as version 2.
    val first = log.startTransaction()
    val second = log.startTransaction()
    // "first" wins version 1. "second" also read version 0, but it only adds a file, so checking
    // it against version 1 finds no overlap and it commits as version 2.
    assertEquals(1L, first.commit(Seq(addFile("b")), write))
    assertEquals(2L, second.commit(Seq(addFile("c")), write))

    // Two transactions that remove the same file: the later one fails.
    val remover1 = log.startTransaction()
    val remover2 = log.startTransaction()
    // Both removers read version 2, so they hold the same add of "a".
    val a = remover1.snapshot.allFiles.collect().find(_.path == "a").get
    remover1.commit(Seq(a.removeWithTimestamp()), write)
    // "remover1" has already removed "a", so the remove by "remover2" of the same file is
    // rejected, and the message names the file.
    val e = assertThrows(classOf[ConcurrentModificationException],
      () => remover2.commit(Seq(a.removeWithTimestamp()), write))
    assertTrue(e.getMessage.contains("the file a was removed"))
    // "a" was removed once; "b" and "c" remain.
    assertEquals(Set("b", "c"), log.update().allFiles.collect().map(_.path).toSet)

    // A transaction that read a file another one removed fails, even if it removes nothing.
    val reader = log.startTransaction()
    val b = reader.snapshot.allFiles.collect().find(_.path == "b").get
    // Registers "b" as read, so a later remove of "b" by someone else conflicts with this
    // transaction even though it only adds "d".
    reader.withFilesRead(Seq(b))
    // Version 4 removes "b" after "reader" took its snapshot.
    log.startTransaction().commit(Seq(b.removeWithTimestamp()), write)
    val readConflict = assertThrows(classOf[ConcurrentModificationException],
      () => reader.commit(Seq(addFile("d")), write))
    assertTrue(readConflict.getMessage.contains("the file b that the transaction read"))
  }

  @Test
  def concurrentAppendsNumberTheirRowsAfterTheWinnersAndACheckpointKeepsTheMark(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("delta-row-ids").toFile
    val log = DeltaLog.forTable(spark, dir.getPath)
    val write = DeltaOperations.Write(SaveMode.Append)
    // Sets the record count in the stats JSON; row ids are given out per record, so a file without
    // stats gets none.
    def counted(path: String, rows: Int) = addFile(path).copy(stats = s"""{"numRecords":$rows}""")
    // Version 0: "a" takes ids 0..2 and "no-stats" takes none, so the high-water mark is 2.
    log.startTransaction().commit(Seq(Metadata(), counted("a", 3), addFile("no-stats")), write)
    val first = log.startTransaction()
    val second = log.startTransaction()
    // A file that brings its row ids (as a clone's do) keeps them; new ones are numbered after.
    first.commit(Seq(counted("b", 4), counted("cloned", 5).copy(baseRowId = Some(10L))), write)
    // The second read version 0 too: it numbers its rows after those of the winning commit.
    second.commit(Seq(counted("c", 2)), write)
    // Writes a checkpoint at the latest version; after the cache is cleared, the snapshot below is
    // read from it.
    log.checkpoint(log.update())
    DeltaLog.clearCache()
    val snapshot = DeltaLog.forTable(spark, new Path(dir.toURI)).update()
    // Worked trace: "cloned" keeps ids 10..14, so "b" (4 rows) starts after them at 15 and takes
    // up to 18. "c" (2 rows) read version 0 but is numbered after the winning commit, at 19..20.
    assertEquals(Map("a" -> Some(0L), "no-stats" -> None, "cloned" -> Some(10L), "b" -> Some(15L),
      "c" -> Some(19L)), snapshot.allFiles.collect().map(f => f.path -> f.baseRowId).toMap)
    // The mark is the highest id handed out (20, the last row of "c"), and it survives the
    // checkpoint.
    assertEquals(20L, snapshot.rowIdHighWaterMark)
  }

  @Test
  def aTransactionThatChangesDataConflictsWithConcurrentChangesToData(): Unit = {
    val spark = session()
    val write = DeltaOperations.Write(SaveMode.Append)
    // Whether a rewrite of the file a of a new table with `metadata`, started before a commit of
    // `winning`, commits after it.
    def rewriteCommitsAfter(metadata: Metadata, winning: Seq[Action]): Boolean = {
      // Each probe uses a new table, so the probes cannot affect one another.
      val dir = Files.createTempDirectory("delta-isolation").toFile.getPath
      val log = DeltaLog.forTable(spark, dir)
      // Version 0 holds "a" and "b" under the given metadata.
      log.startTransaction().commit(Seq(metadata, addFile("a"), addFile("b")), write)
      // The rewrite reads version 0 before the winning commit is made.
      val rewrite = log.startTransaction()
      val a = rewrite.snapshot.allFiles.collect().find(_.path == "a").get
      log.startTransaction().commit(winning, write)
      // A conflict makes the commit throw, and `Try` turns that into false.
      Try(rewrite.commit(Seq(a.removeWithTimestamp(), addFile("a2")), write)).isSuccess
    }
    val removeB = addFile("b").removeWithTimestamp()
    // With default metadata, a concurrent append does not stop the rewrite of "a".
    assertTrue(rewriteCommitsAfter(Metadata(), Seq(addFile("c"))))
    // A concurrent remove of "b" stops the rewrite, even though the rewrite touches only "a".
    assertFalse(rewriteCommitsAfter(Metadata(), Seq(removeB)))
    val serializable = Metadata(configuration = Map("delta.isolationLevel" -> "Serializable"))
    // Under Serializable, even the concurrent append of "c" stops the rewrite.
    assertFalse(rewriteCommitsAfter(serializable, Seq(addFile("c"))))
    // An empty winning commit leaves the rewrite free to commit.
    assertTrue(rewriteCommitsAfter(Metadata(), Nil))

    // A commit records the isolation level of the table it was checked under.
    val log = DeltaLog.forTable(spark, Files.createTempDirectory("delta-isolation").toFile.getPath)
    // Version 0 sets the Serializable level; the table's files are not rewritten.
    log.startTransaction().commit(Seq(serializable, addFile("a")), write)
    log.startTransaction().commit(Seq(addFile("b")), write)
    // The outer Some comes from `collectFirst` finding the CommitInfo of version 1; the inner Some
    // is its recorded isolation level.
    assertEquals(Some(Some("Serializable")), log.readDeltaFile(FileNames.deltaFile(log.logPath, 1),
      log.newDeltaHadoopConf()).collectFirst { case c: CommitInfo => c.isolationLevel })
  }

  @Test
  def rewrittenFilesChangeNoDataAndKeepThePartitionTheirRowsCameFrom(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("delta-rewrite").toFile.getPath
    // Creates the table with 10 rows, so that `writeFiles` has a log to write into.
    spark.range(10).write.format("delta").save(dir)
    val log = DeltaLog.forTable(spark, dir)
    // Two partitions, so the writes below make two files.
    val data = spark.range(10).repartition(2)

    // The optimize write makes one file per partition and tags each file with the partition it
    // came from.
    val rewritten = log.startTransaction().writeFiles(
      data, TransactionalWriteOptions(), isOptimize = true, tagWithPartitionId = true)
    assertEquals(2, rewritten.size)
    // An optimize write only rearranges rows, so its files carry `dataChange` false.
    assertTrue(rewritten.forall(!_.dataChange))
    // Maps each file's partition tag to the set of ids read back from that Parquet file.
    val byPartition = rewritten.collect { case a: AddFile =>
      a.tag(AddFile.Tags.PARTITION_ID).get.toInt ->
        spark.read.parquet(new Path(dir, a.path).toString).collect().map(_.getLong(0)).toSet
    }.toMap
    // Numbers the same rows by the partition that holds them, for comparison with the files' tags.
    val expected = data.rdd.mapPartitionsWithIndex((i, rows) => Iterator(i -> rows.toSet))
      .collect().toMap
    assertEquals(expected, byPartition)

    // A plain write marks its files as data changes and leaves out the partition tag.
    val written = log.startTransaction().writeFiles(
      data, TransactionalWriteOptions(), isOptimize = false, tagWithPartitionId = false)
    assertTrue(written.forall(_.dataChange))
    assertTrue(written.collect { case a: AddFile => a.tag(AddFile.Tags.PARTITION_ID) }
      .forall(_.isEmpty))
  }

  @Test
  def deletionVectorsNeedTheProtocolAndTheTableProperty(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("delta-dv").toFile
    val log = DeltaLog.forTable(spark, dir.getPath)
    val write = DeltaOperations.Write(SaveMode.Append)
    log.startTransaction().commit(Seq(Metadata(), addFile("a")), write)
    // With the table's starting protocol, deletion vectors cannot be read.
    assertFalse(DeletionVectorUtils.deletionVectorsReadable(log.update()))

    // Upgrading to protocol (3, 7) makes deletion vectors readable, but they are still not
    // writable.
    log.startTransaction().commit(Seq(Protocol(3, 7)), DeltaOperations.UpgradeProtocol(
      Protocol(3, 7)))
    assertTrue(DeletionVectorUtils.deletionVectorsReadable(log.update()))
    assertFalse(DeletionVectorUtils.deletionVectorsWritable(log.update()))

    val metadata = log.update().metadata
    // Keeps the existing configuration and adds the property; writing deletion vectors needs this
    // property on top of the protocol.
    log.startTransaction().commit(Seq(metadata.copy(configuration =
      metadata.configuration + ("delta.enableDeletionVectors" -> "true"))),
      DeltaOperations.SetTableProperties(Map("delta.enableDeletionVectors" -> "true")))
    assertTrue(DeletionVectorUtils.deletionVectorsWritable(log.update()))
  }
}
