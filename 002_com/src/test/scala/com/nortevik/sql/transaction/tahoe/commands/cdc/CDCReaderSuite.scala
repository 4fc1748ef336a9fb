/*
 * Tests the change feed reader on Delta tables in temporary directories. Each test makes a few
 * commits, through Spark writes or through log actions built by hand. It then reads the changes in
 * one of three ways: through CDCReader.changesToBatchDF, which the changes helper reduces to sets
 * of (id, change type, version); through a batch read with readChangeFeed; or by calling
 * generateFileActionsWithInlineDv directly. Each table gets its own fresh directory from newTable,
 * so one test's commits never appear in another test's log.
 */
package com.nortevik.sql.transaction.tahoe.commands.cdc

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.execution.datasources.DataSourceGateway
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddCDCFile, AddFile, DeletionVectorDescriptor,
  RemoveFile}
import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray,
  RoaringBitmapArrayFormat}
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{SaveMode, SparkSession}

/**
 * The change data of a table between two versions, read from the actions of its log in a session
 * of the runtime.
 */
class CDCReaderSuite {

  /**
   * Returns the path of a child "t" that does not exist yet inside a new temporary directory. The
   * first write then creates the table there, and its first commit is version 0.
   */
  private def newTable(): String =
    new File(Files.createTempDirectory("cdc").toFile, "t").getPath

  /** The (id, change type, version) of each change of versions `start` to `end`. */
  private def changes(spark: SparkSession, path: String, start: Long, end: Long)
      : Set[(Long, String, Long)] = {
    // Both version bounds are inclusive: reading 0 to 0 returns version 0's rows. Collecting into
    // a Set ignores row order, but it also merges identical tuples, so one change cannot be told
    // apart from two equal ones.
    CDCReader.changesToBatchDF(DeltaLog.forTable(spark, path), start, end, spark)
      .select("id", CDCReader.CDC_TYPE_COLUMN_NAME, CDCReader.CDC_COMMIT_VERSION)
      .collect().map(r => (r.getLong(0), r.getString(1), r.getLong(2))).toSet
  }

  @Test
  def readsInsertsAndDeletesBetweenTwoVersions(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val path = newTable()
    // Version 0 holds ids 0 to 2, version 1 appends 3 and 4, and version 2 overwrites the table
    // with 10 and 11. The overwrite removes both earlier files, so versions 1 to 2 give inserts 3
    // and 4 at version 1, inserts 10 and 11 at version 2, and a delete at version 2 for every id
    // from 0 to 4.
    spark.range(3).write.format("delta").save(path)
    spark.range(3, 5).write.format("delta").mode("append").save(path)
    spark.range(10, 12).write.format("delta").mode("overwrite").save(path)

    // The table's own columns come first, followed by the three change metadata columns in this
    // order.
    val df = CDCReader.changesToBatchDF(DeltaLog.forTable(spark, path), 1, 2, spark)
    assertEquals(Seq("id", "_change_type", "_commit_version", "_commit_timestamp"),
      df.columns.toSeq)
    assertEquals(
      Set((3L, "insert", 1L), (4L, "insert", 1L), (10L, "insert", 2L), (11L, "insert", 2L)) ++
        (0L to 4L).map(id => (id, "delete", 2L)),
      changes(spark, path, 1, 2))
    // Each commit's rows carry the one time of its commit.
    assertEquals(2L, df.select("_commit_version", "_commit_timestamp").distinct().count())
    // Reading version 0 alone shows the table's first write as plain inserts.
    assertEquals(Set((0L, "insert", 0L), (1L, "insert", 0L), (2L, "insert", 0L)),
      changes(spark, path, 0, 0))

    // The gateway reads the change data as Delta.
    val plan = df.queryExecution.analyzed
    // The plan is flagged when it reads a source outside the allowed list. With only delta allowed
    // it is not flagged; with only parquet it is. So the change data relation counts as a Delta
    // source, not as its Parquet files.
    assertFalse(DataSourceGateway.containsUnsupportedDataSource(plan, Seq("delta")))
    assertTrue(DataSourceGateway.containsUnsupportedDataSource(plan, Seq("parquet")))
  }

  @Test
  def aBatchReadOfTheTableReadsItsChangeFeed(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val path = newTable()
    spark.range(2).write.format("delta").save(path)
    spark.range(2, 3).write.format("delta").mode("append").save(path)
    spark.range(3, 4).write.format("delta").mode("append").save(path)
    // Any extra options are added on top of readChangeFeed; toMap keeps the last value given for a
    // repeated key.
    def read(options: (String, String)*): Set[(Long, String, Long)] =
      spark.read.format("delta").option("readChangeFeed", "true").options(options.toMap)
        .load(path).select("id", "_change_type", "_commit_version")
        .collect().map(r => (r.getLong(0), r.getString(1), r.getLong(2))).toSet

    // With startingVersion alone, the read runs through the latest version, here 2, and leaves out
    // version 0.
    assertEquals(Set((2L, "insert", 1L), (3L, "insert", 2L)), read("startingVersion" -> "1"))
    // endingVersion is inclusive, so reading 1 to 1 keeps only version 1's insert.
    assertEquals(Set((2L, "insert", 1L)),
      read("startingVersion" -> "1", "endingVersion" -> "1"))
  }

  @Test
  def changeDataFilesHoldTheirChangeTypes(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    import spark.implicits._
    val path = newTable()
    spark.range(3).write.format("delta").save(path)
    // A commit that rewrites a file and writes its changes to a change data file.
    val changeDir = new File(path, "_change_data/c1")
    // Writes the change rows with their change types already set, under the table's _change_data
    // directory. coalesce(1) produces a single part file, which the next line picks up.
    Seq((1L, "update_preimage"), (7L, "update_postimage")).toDF("id", "_change_type")
      .coalesce(1).write.parquet(changeDir.getPath)
    val changeFile = changeDir.listFiles().filter(_.getName.endsWith(".parquet")).head
    val deltaLog = DeltaLog.forTable(spark, path)
    val txn = deltaLog.startTransaction()
    // Takes a file of version 0 and adds it back under the same path with dataChange true, so the
    // commit reads as a rewrite of that file.
    val old = txn.snapshot.allFiles.collect().head
    // The commit carries an AddCDCFile, and the reader takes version 1's rows from that file
    // rather than turning the remove and add into deletes and inserts of ids 0 to 2.
    txn.commit(Seq(
      old.removeWithTimestamp(),
      AddFile(old.path, Map.empty, old.size, old.modificationTime, dataChange = true),
      AddCDCFile(s"_change_data/c1/${changeFile.getName}", Map.empty, changeFile.length())),
      DeltaOperations.Write(SaveMode.Append))

    assertEquals(Set((1L, "update_preimage", 1L), (7L, "update_postimage", 1L)),
      changes(spark, path, 1, 1))
  }

  @Test
  def replacedFilesAreDiffedThroughTheirDeletionVectors(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // The store resolves descriptors against the table path. The vectors built below are inlined
    // in their descriptors.
    val tablePath = new org.apache.hadoop.fs.Path(newTable())
    val dvStore = DeletionVectorStoreEdge.createInstance(spark.sessionState.newHadoopConf())
    val format = RoaringBitmapArrayFormat.Portable
    // Serializes a bitmap of the given row indexes in the Portable format into an inline
    // descriptor; cardinality is the number of distinct rows.
    def dv(rows: Long*): DeletionVectorDescriptor = {
      val bitmap = RoaringBitmapArray(rows: _*)
      DeletionVectorDescriptor.inlineInLog(bitmap.serializeAsByteArray(format), bitmap.cardinality)
    }
    // Reads a descriptor back through the store into its set of row indexes, the inverse of dv.
    def rows(d: DeletionVectorDescriptor): Set[Long] = {
      val found = Set.newBuilder[Long]
      dvStore.read(d, tablePath).forEach(found += _)
      found.result()
    }
    val deltaLog = DeltaLog.forTable(spark, tablePath)
    val add = AddFile("f.parquet", Map.empty, 10, 0, dataChange = true)
    // Uses the same path as add, so the pair describes one file replaced by itself with a
    // different deletion vector.
    val remove = RemoveFile("f.parquet", Some(0L))

    // Rows 1 and 2 were deleted before; now 2 and 5 are: 5 is newly deleted, 1 is back.
    val diffed = CDCReader.generateFileActionsWithInlineDv(
      add.copy(deletionVector = dv(2, 5)), remove.copy(deletionVector = dv(1, 2)),
      dvStore, deltaLog, format)
    // New vector {2,5} against old {1,2}: the remove carries the rows only the new vector has,
    // {5}, which are newly deleted. The add carries the rows only the old vector had, {1}, which
    // are restored. Row 2 is in both, so it is no change.
    assertEquals(Set(5L), diffed.collect { case r: RemoveFile => rows(r.deletionVector) }.head)
    assertEquals(Set(1L), diffed.collect { case a: AddFile => rows(a.deletionVector) }.head)

    // With one deletion vector, the other action takes it as it is.
    val addDv = dv(3)
    // Only the add has a vector ({3}), so the result is one remove carrying {3}: row 3 is reported
    // deleted and no add is produced.
    assertEquals(Seq(remove.copy(deletionVector = addDv)), CDCReader
      .generateFileActionsWithInlineDv(add.copy(deletionVector = addDv), remove, dvStore,
        deltaLog, format))
    // With no vector on either side there is nothing to diff, and the call throws.
    assertThrows(classOf[Exception],
      () => CDCReader.generateFileActionsWithInlineDv(add, remove, dvStore, deltaLog, format))
  }
}
