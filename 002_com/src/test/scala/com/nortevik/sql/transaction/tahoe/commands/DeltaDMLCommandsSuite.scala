/*
 * Exercises DELETE and UPDATE on catalog tables over directories of the format. It checks that the
 * analyzer resolves them to DeleteCommandEdge and UpdateCommandEdge, what they commit, the usage
 * stats they log, and how NOT NULL and CHECK constraints stop writes. Most tests build a two-file
 * directory with newTable, register it under a unique name with tableAt, and run SQL through one
 * shared session. They then read rows, file paths, log versions and history by path. One test
 * commits partitioned files itself and one drives v2 logical plans directly. The last shows that a
 * plain Parquet table keeps Spark's own DeleteFromTable.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.io.File
import java.nio.file.Files

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.schema.InvariantViolationException
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{SparkConf, SparkException}
import org.apache.spark.sql.{DataFrame, DatasetEdge, Row, SaveMode,
  SparkSession}
import org.apache.spark.sql.catalyst.expressions.{EqualTo, Literal}
import org.apache.spark.sql.catalyst.plans.logical.{Assignment, DeleteFromTable, LogicalPlan,
  UpdateTable}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

/**
 * DELETE and UPDATE of catalog tables of the format, run as SQL in a session of the runtime, whose
 * post-hoc resolution rules turn them into their commands, and the constraints that every write of
 * a table checks.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaDMLCommandsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "DeltaDMLCommandsSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** `statement` as the session's analyzer leaves it. */
  private def analyzed(statement: String): LogicalPlan =
    // Parses and analyzes without executing, so a test can inspect the node the resolution rules
    // produced without changing the table.
    spark.sessionState.analyzer.execute(spark.sessionState.sqlParser.parsePlan(statement))

  private def sql(statement: String): DataFrame = spark.sql(statement)

  /**
   * id and name are non-nullable and v is nullable. The NOT NULL test depends on name being
   * non-nullable here.
   */
  private def schema: StructType = StructType(Seq(
    StructField("id", LongType, nullable = false),
    StructField("name", StringType, nullable = false),
    StructField("v", LongType)))

  private def rows(values: Seq[(Long, String, java.lang.Long)]): DataFrame = {
    val data = values.map { case (id, name, v) => Row(id, name, v) }
    // One partition makes each write of these rows a single file.
    spark.createDataFrame(spark.sparkContext.parallelize(data, 1), schema)
  }

  /** A table of two files: ids 0 to 4, then ids 5 to 9, each with v = id. */
  private def newTable(prefix: String): String = {
    val dir = Files.createTempDirectory(prefix).toFile.getPath
    // The two appends are versions 0 and 1 of one file each. Tables no command changed therefore
    // stay at version 1, and the first rewriting command commits version 2.
    Seq(0L to 4L, 5L to 9L).foreach { ids =>
      rows(ids.map(i => (i, s"n$i", java.lang.Long.valueOf(i))))
        .write.format("delta").mode(SaveMode.Append).save(dir)
    }
    dir
  }

  /** The name of a new catalog table of the format at `dir`. */
  private def tableAt(dir: String): String = {
    // nanoTime keeps names distinct across tests in the shared session.
    val name = s"dml_${System.nanoTime()}"
    spark.sql(s"CREATE TABLE $name USING delta LOCATION '$dir'")
    name
  }

  private def read(dir: String): Map[Long, java.lang.Long] =
    // Maps id to v and keeps null for a null v, so the constraint test can assert on it.
    spark.read.format("delta").load(dir).collect()
      .map(r => r.getLong(0) -> (if (r.isNullAt(2)) null else java.lang.Long.valueOf(r.getLong(2))))
      .toMap

  private def log(dir: String): DeltaLog = DeltaLog.forTable(spark, dir)

  private def filePaths(dir: String): Set[String] =
    log(dir).update().allFiles.collect().map(_.path).toSet

  private def dataFilesOnDisk(dir: String): Int =
    // Counts Parquet files physically present, including ones the log no longer references. An
    // unchanged count after a command means it wrote no data file.
    new File(dir).listFiles().count(f => f.isFile && f.getName.endsWith(".parquet"))

  private def lastOperation(dir: String): String =
    // Takes the newest history entry; column 2 of its row is the operation name.
    DescribeDeltaHistory(Some(dir), None, Some(1)).history(spark).head.getString(2)

  @Test
  def deleteRewritesOnlyTheFilesWithMatchingRows(): Unit = {
    val dir = newTable("delete")
    val t = tableAt(dir)
    val before = filePaths(dir)
    val plan = analyzed(s"DELETE FROM $t WHERE id < 3")
    // Only analyzed: the DELETE and the UPDATE here are checked for their resolved node and never
    // run.
    assertTrue(plan.isInstanceOf[DeleteCommandEdge], plan.treeString)
    val update = analyzed(s"UPDATE $t SET v = 1")
    assertTrue(update.isInstanceOf[UpdateCommandEdge], update.treeString)

    // Collects the usage records logged while the delete runs. The stats blob of the record tagged
    // delta.dml.delete.stats is parsed as JSON below.
    val usage = TestUsageLogging.captureUsage(spark.sparkContext) {
      sql(s"DELETE FROM $t WHERE id < 3")
    }
    assertEquals((3L to 9L).toSet, read(dir).keySet)
    val stats = usage.find(_.tags.get(TagDefinitions.TAG_OP_TYPE)
      .contains("delta.dml.delete.stats")).flatMap(_.blob).map(JsonUtils.mapper.readTree).get
    // Ids 0, 1 and 2 are deleted, and ids 3 and 4 are copied from the first file into one new file
    // that replaces it. The second file is untouched.
    assertEquals(3L, stats.get("numDeletedRows").asLong)
    assertEquals(2L, stats.get("numCopiedRows").asLong)
    assertEquals(1L, stats.get("numRemovedFiles").asLong)
    assertEquals(1L, stats.get("numAddedFiles").asLong)
    val after = filePaths(dir)
    assertEquals(2, after.size)
    assertEquals(1, (before intersect after).size, "the file of ids 5 to 9 stays")
    // Version 2 is the delete's commit after the appends at versions 0 and 1.
    assertEquals(2L, log(dir).update().version)
    assertEquals("DELETE", lastOperation(dir))
  }

  @Test
  def updateRecordsItsStatsFromItsMetrics(): Unit = {
    sql("CREATE TABLE update_stats (id BIGINT, p STRING) USING delta PARTITIONED BY (p)")
    sql("INSERT INTO update_stats VALUES (1, 'a'), (2, 'a'), (3, 'b')")
    sql("INSERT INTO update_stats VALUES (4, 'b')")
    val usage = TestUsageLogging.captureUsage(spark.sparkContext) {
      sql("UPDATE update_stats SET id = id * 10 WHERE p = 'b'")
    }
    val stats = usage.find(_.tags.get(TagDefinitions.TAG_OP_TYPE)
      .contains("delta.dml.update.stats")).flatMap(_.blob).map(JsonUtils.mapper.readTree).get
    assertEquals("(spark_catalog.default.update_stats.p = 'b')", stats.get("condition").asText)
    // The first insert writes one file per partition, a and b, and the second adds one file to b,
    // so the total is 3.
    assertEquals(3L, stats.get("numFilesTotal").asLong)
    // The two files of partition b are read, rewritten and removed.
    assertEquals(2L, stats.get("numTouchedFiles").asLong)
    assertEquals(1L, stats.get("numPartitionsAfterSkipping").asLong)
    assertEquals(2L, stats.get("numRemovedFiles").asLong)
    assertEquals(1L, stats.get("numPartitionsRemovedFrom").asLong)
    assertEquals(stats.get("numAddedFiles").asLong, stats.get("numRewrittenFiles").asLong)
    assertEquals(1L, stats.get("numPartitionsAddedTo").asLong)
    // Only partition b's ids 3 and 4 become 30 and 40.
    assertEquals(Set(1L, 2L, 30L, 40L),
      spark.table("update_stats").collect().map(_.getLong(0)).toSet)
  }

  @Test
  def deleteAndUpdateConditionsMayHoldSubqueries(): Unit = {
    val dir = newTable("subquery")
    val t = tableAt(dir)
    // The subquery yields 0+1 and 1+1, so ids 1 and 2 are deleted.
    sql(s"DELETE FROM $t WHERE id IN (SELECT id + 1 FROM $t WHERE id < 2)")
    assertEquals((0L to 9L).toSet -- Set(1L, 2L), read(dir).keySet)
    // max(id) is 9, so only id 9 gets v = 0 and id 8 keeps 8.
    sql(s"UPDATE $t SET v = 0 WHERE id IN (SELECT max(id) FROM $t)")
    assertEquals(java.lang.Long.valueOf(0L), read(dir)(9L))
    assertEquals(java.lang.Long.valueOf(8L), read(dir)(8L))
  }

  @Test
  def deleteWithoutConditionRemovesEveryFileWithoutWriting(): Unit = {
    val dir = newTable("delete-all")
    val t = tableAt(dir)
    val onDisk = dataFilesOnDisk(dir)
    // With no condition every file leaves the snapshot, while the count of files on disk stays the
    // same, so nothing is written or deleted physically.
    sql(s"DELETE FROM $t")
    assertEquals(0L, log(dir).update().numOfFiles)
    assertEquals(Map.empty[Long, java.lang.Long], read(dir))
    assertEquals(onDisk, dataFilesOnDisk(dir))
  }

  @Test
  def deleteOrUpdateMatchingNoRowCommitsNothing(): Unit = {
    val dir = newTable("no-match")
    val t = tableAt(dir)
    sql(s"DELETE FROM $t WHERE id > 100")
    sql(s"UPDATE $t SET v = 0 WHERE id > 100")
    // Still version 1: neither statement matched a row, so neither committed.
    assertEquals(1L, log(dir).update().version)
    assertEquals(10, read(dir).size)
  }

  @Test
  def deleteOnPartitionColumnsDropsWholeFiles(): Unit = {
    val dir = Files.createTempDirectory("delete-partitions").toFile.getPath
    val session = spark
    import session.implicits._
    // Writes two files per partition value through one transaction and sets each AddFile's
    // partition value by hand. The same commit then supplies the schema and the partition column.
    val txn = log(dir).startTransaction()
    val files = Seq(1, 2).flatMap { p =>
      txn.writeFiles(Seq((1L, p), (2L, p)).toDF("id", "p").coalesce(1))
        .map(_.copy(partitionValues = Map("p" -> p.toString)))
    }
    val tableSchema = Seq((1L, 1)).toDF("id", "p").schema
    // Metadata is prepended so this first commit creates the table with p as its partition column.
    txn.commit(Metadata(schemaString = tableSchema.json, partitionColumns = Seq("p")) +: files,
      DeltaOperations.Write(SaveMode.Append))
    val onDisk = dataFilesOnDisk(dir)
    val t = tableAt(dir)

    sql(s"DELETE FROM $t WHERE p = 1")
    // files(1) is the p = 2 file. A condition on the partition column alone drops the p = 1 file
    // whole.
    assertEquals(Set(files(1).path), filePaths(dir))
    assertEquals(onDisk, dataFilesOnDisk(dir), "no file is rewritten")
    assertEquals(Set(2), spark.read.format("delta").load(dir).collect().map(_.getInt(1)).toSet)
  }

  @Test
  def updateSetsTheMatchingRows(): Unit = {
    val dir = newTable("update")
    val t = tableAt(dir)
    val before = filePaths(dir)
    // Ids 1 and 2 get v 10 and 20 and name x. The alias lets t.v refer to the row's current v.
    sql(s"UPDATE $t AS t SET v = t.v * 10, name = 'x' WHERE id IN (1, 2)")
    val values = read(dir)
    assertEquals(Seq(0L, 10L, 20L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), (0L to 9L).map(values(_).longValue))
    assertEquals(Set("x"), spark.read.format("delta").load(dir).where("id IN (1, 2)")
      .collect().map(_.getString(1)).toSet)
    // Ids 1 and 2 are in the first file, so only that file is rewritten.
    assertEquals(1, (before intersect filePaths(dir)).size, "the file of ids 5 to 9 stays")
    assertEquals("UPDATE", lastOperation(dir))

    // A value of another type is cast to the column's type; no condition updates every row.
    sql(s"UPDATE $t SET v = 1")
    assertEquals(Set(1L), read(dir).values.map(_.longValue).toSet)
  }

  @Test
  def notNullColumnsRejectNulls(): Unit = {
    val dir = newTable("not-null")
    val t = tableAt(dir)
    // The same fields made nullable, so the DataFrame itself accepts a null name and only the
    // table's NOT NULL check rejects it.
    val nullable = StructType(schema.fields.map(_.copy(nullable = true)))
    val withNull = spark.createDataFrame(
      spark.sparkContext.parallelize(Seq(Row(10L, null, 1L)), 1), nullable)
    val error = assertThrows(classOf[InvariantViolationException],
      () => withNull.write.format("delta").mode(SaveMode.Append).save(dir))
    assertEquals("NOT NULL constraint violated for column: name.", error.getMessage)

    // The update fails as it writes the row, and the table keeps its files.
    val before = filePaths(dir)
    // Asserted only as SparkException, a broader class than the direct append's error above.
    assertThrows(classOf[SparkException],
      () => sql(s"UPDATE $t SET name = NULL WHERE id = 1"))
    assertEquals(before, filePaths(dir))
    assertEquals(1L, log(dir).update().version)
  }

  @Test
  def checkConstraintsRejectRowsOnWhichTheyAreFalse(): Unit = {
    val dir = newTable("check")
    val t = tableAt(dir)
    val txn = log(dir).startTransaction()
    // Adds the CHECK constraint small as a delta.constraints table property through a manual
    // metadata commit.
    txn.commit(Seq(txn.metadata.copy(configuration =
      Map("delta.constraints.small" -> "v < 100"))), DeltaOperations.ManualUpdate)

    sql(s"UPDATE $t SET v = NULL WHERE id = 3")
    assertNull(read(dir)(3L), "a NULL result satisfies the constraint")
    val error = assertThrows(classOf[InvariantViolationException],
      () => sql(s"UPDATE $t SET v = 100 WHERE id = 4"))
    assertEquals("CHECK constraint small (v < 100) violated by row with values:\n - v : 100",
      error.getMessage)
  }

  @Test
  def v2RelationsOfTheTableAreReadAsTheirFiles(): Unit = {
    val dir = newTable("v2")
    // A v2 relation over the table by path; its output is id, name, v in order, so output(2) is v.
    val relation = DataSourceV2Relation.create(DeltaTableV2(spark, new Path(dir)), None, None)
    val id = relation.output.head
    // ofRows analyzes and runs each logical plan, so DeleteFromTable and UpdateTable go through
    // the same resolution as the SQL forms.
    DatasetEdge.ofRows(spark, DeleteFromTable(relation, EqualTo(id, Literal(4L))))
    DatasetEdge.ofRows(spark, UpdateTable(relation,
      Seq(Assignment(relation.output(2), Literal(0L))), Some(EqualTo(id, Literal(5L)))))
    val values = read(dir)
    assertFalse(values.contains(4L))
    assertEquals(0L, values(5L).longValue)
    // History is newest first: the update, then the delete.
    assertEquals(Seq("UPDATE", "DELETE"),
      DescribeDeltaHistory(Some(dir), None, Some(2)).history(spark).map(_.getString(2)))
  }

  @Test
  def theTableReadByNameShowsTheNewVersion(): Unit = {
    val dir = newTable("by-name")
    val t = tableAt(dir)
    assertEquals(10L, spark.table(t).count())
    sql(s"DELETE FROM $t WHERE id < 3")
    assertEquals(7L, spark.table(t).count())
    // Caches the table before the update, then checks that reading by name shows the update's new
    // value of v.
    sql(s"CACHE TABLE $t")
    sql(s"UPDATE $t SET v = 0 WHERE id = 3")
    assertEquals(0L, spark.table(t).where("id = 3").head().getLong(2))
  }

  @Test
  def otherTablesAreLeftToSpark(): Unit = {
    val dir = Files.createTempDirectory("parquet").toFile.getPath
    spark.range(3).write.mode(SaveMode.Overwrite).parquet(dir)
    // Parquet is not the format, so the analyzed plan keeps Spark's DeleteFromTable node.
    assertTrue(analyzed(s"DELETE FROM parquet.`$dir` WHERE id = 1").isInstanceOf[DeleteFromTable])
  }
}
