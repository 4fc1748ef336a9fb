/*
 * Checks how a table's log keeps track of the catalog table defined for it and how its
 * transactions run post-commit hooks. The log either comes from the catalog table or is given a
 * definition through withTableDefinition. opTypes collects the op-type tags of the usage events
 * logged while a block runs, which is how the tests see warnings and hook failures. Each test uses
 * its own path; the session is shared, and the conf changes made in
 * incrementalCommitsAreVerifiedInTests are undone in that test.
 */
package com.nortevik.sql.transaction.tahoe

import java.io.File
import java.nio.file.Files

import com.nortevik.spark.util.{TagDefinitions, TestUsageLogging}
import com.nortevik.sql.PathBasedDeltaTable
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.hooks.PostCommitHook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.types.{LongType, StringType, StructType}

/**
 * The catalog table that [[DeltaLogEdge]] tracks for a log, and the transactions it starts with
 * the catalog's post-commit hook.
 */
class DeltaLogEdgeSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("DeltaLogEdgeSuite")
    .set("spark.ui.enabled", "false"))

  /**
   * A not-yet-created directory t inside a fresh temporary directory.
   */
  private def newPath(): String =
    new File(Files.createTempDirectory("delta-log-edge").toFile, "t").getPath

  /**
   * An external catalog table of the format whose location is the given path.
   */
  private def catalogTable(name: String, path: String, schema: StructType): CatalogTable =
    CatalogTable(
      identifier = TableIdentifier(name, Some("default")),
      tableType = CatalogTableType.EXTERNAL,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(new File(path).toURI)),
      schema = schema,
      provider = Some("delta"))

  /**
   * Runs f once, capturing the usage records it emits, and returns their op-type tags in order;
   * records without the tag are skipped.
   */
  private def opTypes(spark: SparkSession)(f: => Unit): Seq[String] =
    TestUsageLogging.captureUsage(spark.sparkContext)(f)
      .flatMap(_.tags.get(TagDefinitions.TAG_OP_TYPE))

  @Test
  def aWriteThroughTheSessionUpdatesTheCatalogEntry(): Unit = {
    val spark = session()
    val path = newPath()
    // A name unique per run, since the catalog of the shared session keeps tables across tests.
    val name = s"log_edge_${System.nanoTime()}"
    val idSchema = new StructType().add("id", LongType)
    val table = catalogTable(name, path, idSchema)
    spark.sessionState.catalog.createTable(table, ignoreIfExists = false)
    spark.range(3).write.format("delta").save(path)

    // The log of the catalog table tracks the table.
    val log = DeltaLog.forTable(spark, spark.sessionState.catalog.getTableMetadata(table.identifier))
    assertEquals(Some(table.identifier.table), log.getCatalogTable.map(_.identifier.table))
    val wider = idSchema.add("name", StringType)
    // Widening the schema and setting a property in one commit must reach the catalog entry as
    // well as the log.
    log.startTransaction().commit(
      Seq(log.update().metadata.copy(schemaString = wider.json,
        configuration = Map("delta.checkpointInterval" -> "20"))),
      DeltaOperations.Write(SaveMode.Append))

    val entry = spark.sessionState.catalog.getTableMetadata(table.identifier)
    assertEquals(wider, entry.schema)
    assertEquals(Some("20"), entry.properties.get("delta.checkpointInterval"))
  }

  @Test
  def aSecondTableForTheSameLogIsRecorded(): Unit = {
    val spark = session()
    val path = newPath()
    val log = DeltaLog.forTable(spark, path)
    val schema = new StructType().add("id", LongType)
    val t1 = catalogTable("t1", path, schema)
    // A first definition emits no usage event.
    assertTrue(opTypes(spark)(log.withTableDefinition(t1)).isEmpty)
    // The same identifier again replaces the entry silently.
    assertFalse(opTypes(spark)(log.withTableDefinition(t1.copy(comment = Some("c"))))
      .contains("delta.catalog.multipleTablesForSameLog"))
    assertEquals(Some("c"), log.getCatalogTable.flatMap(_.comment))
    // A definition under another identifier for the same path emits the multiple-tables event and
    // then replaces the tracked table.
    assertTrue(opTypes(spark)(log.withTableDefinition(catalogTable("t2", path, schema)))
      .contains("delta.catalog.multipleTablesForSameLog"))
    assertEquals("t2", log.getCatalogTable.get.identifier.table)
  }

  @Test
  def pathBasedTablesAreNotTracked(): Unit = {
    val spark = session()
    val path = newPath()
    val log = DeltaLog.forTable(spark, path)
    val t = catalogTable("p", path, new StructType())
    // A table defined only by its path; withTableDefinition ignores it, so the log tracks no
    // catalog table and is not managed.
    val pathBased = new PathBasedDeltaTable(t.identifier, t.tableType, t.storage, t.schema,
      t.provider, Nil, 0L, "", Map.empty, false)
    log.withTableDefinition(pathBased)
    assertEquals(None, log.getCatalogTable)
    assertFalse(log.isManagedTable)
  }

  @Test
  def transactionsOfATrackedTableRunTheCatalogHook(): Unit = {
    val spark = session()
    val path = newPath()
    val log = DeltaLog.forTable(spark, path)
    var ran = Seq.empty[Long]
    val hook = new PostCommitHook {
      override val name = "test"
      override def run(s: SparkSession, txn: OptimisticTransactionImpl, version: Long,
          snapshot: Snapshot, actions: Seq[com.nortevik.sql.transaction.tahoe.actions.Action])
        : Unit = ran :+= version
    }
    // Without a catalog table no hook is registered; a failing hook leaves the commit in place.
    val txn = log.startTransactionForTable(None)
    txn.registerPostCommitHook(hook)
    // The same hook registered twice runs once, since ran ends up with a single version.
    txn.registerPostCommitHook(hook)
    txn.registerPostCommitHook(new PostCommitHook {
      override val name = "failing"
      override def run(s: SparkSession, txn: OptimisticTransactionImpl, version: Long,
          snapshot: Snapshot, actions: Seq[com.nortevik.sql.transaction.tahoe.actions.Action])
        : Unit = throw new IllegalStateException("hook")
    })
    val ops = opTypes(spark) {
      // The first commit of the table, so it lands at version 0 even though the failing hook
      // throws afterwards.
      assertEquals(0L, txn.commit(Seq(Metadata(), AddFile("a", Map.empty, 1L, 1L, true)),
        DeltaOperations.Write(SaveMode.Append)))
    }
    assertEquals(Seq(0L), ran)
    // The failure is logged as the commit.hook.failure usage event rather than thrown.
    assertTrue(ops.contains("delta.commit.hook.failure"), ops.toString)
    assertTrue(log.tableExists)

    // withExistingOrNewTransaction joins the active transaction instead of starting one.
    val outer = log.startTransaction()
    OptimisticTransaction.withActive(outer) {
      assertSame(outer, log.withExistingOrNewTransaction(identity))
    }
    // Outside the active block a new transaction is started.
    assertNotSame(outer, log.withExistingOrNewTransaction(identity))
  }

  @Test
  def incrementalCommitsAreVerifiedInTests(): Unit = {
    val spark = session()
    val log = DeltaLog.forTable(spark, newPath())
    // Defaults of a fresh log: incremental commit off, its verification on, and the snapshot hint
    // not passed to the log store.
    assertFalse(log.incrementalCommitEnabled)
    assertTrue(log.shouldVerifyIncrementalCommit)
    assertFalse(log.passSnapshotHintToLogStore)
    log.forcePassSnapshotHintToLogStore = true
    spark.conf.set("spark.databricks.delta.snapshotHint.enabled", "true")
    // With the force flag and the conf both set the hint is passed; both are restored afterwards
    // so that other tests on the shared session are unaffected.
    try assertTrue(log.passSnapshotHintToLogStore) finally {
      spark.conf.unset("spark.databricks.delta.snapshotHint.enabled")
      log.forcePassSnapshotHintToLogStore = false
    }
  }
}
