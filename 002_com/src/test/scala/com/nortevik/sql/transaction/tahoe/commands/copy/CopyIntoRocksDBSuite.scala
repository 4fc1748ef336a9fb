/*
 * Tests the deduplicator opened by CopyIntoRocksDB.withDeduplicator for a transaction. Its commit
 * records file paths and returns a store version, and shouldProcess tells whether a path is
 * already recorded. The table keeps a store version only when a SetTransaction under
 * TRANSACTION_APP_ID is committed with it, so load commits the store first and the table second.
 * Tables use distinct catalog names because one session serves the whole class.
 */
package com.nortevik.sql.transaction.tahoe.commands.copy

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.SetTransaction
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * The COPY INTO file store of a table made in a session of the runtime: files committed with the
 * table's COPY INTO version are skipped by later loads and by the COPY INTO file listing.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CopyIntoRocksDBSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "CopyIntoRocksDBSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def newTable(name: String): DeltaLog = {
    // CTAS gives the table a first commit, so startTransaction has a snapshot to start from.
    spark.sql(s"CREATE TABLE $name USING delta AS SELECT 1L AS id")
    DeltaLog.forTable(spark, spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)))
  }

  /** Records `files` as loaded and commits the store's version with the table. */
  private def load(log: DeltaLog, files: Seq[String]): Long = {
    val txn = log.startTransaction()
    // The store's version is the result of the block, known only after the store commit. The table
    // commit below records it.
    val version = CopyIntoRocksDB.withDeduplicator(spark, txn)(_.commit(files))
    // Without this SetTransaction, later loads would ignore the store version, as
    // storeIsReadAtTheVersionTheTableRecords shows.
    txn.commit(Seq(SetTransaction(CopyIntoRocksDB.TRANSACTION_APP_ID, version, None)),
      DeltaOperations.CopyInto(files.size))
    version
  }

  @Test
  def loadedFilesAreSkippedByTheNextLoad(): Unit = {
    val log = newTable("loaded_next")
    val first = load(log, Seq("/src/a.csv"))
    val second = CopyIntoRocksDB.withDeduplicator(spark, log.startTransaction()) { d =>
      assertFalse(d.shouldProcess("/src/a.csv"))
      assertTrue(d.shouldProcess("/src/b.csv"))
      d.commit(Seq("/src/b.csv"))
    }
    // Store versions increase with each commit.
    assertTrue(second > first)
    // The store's files are kept under the table's log directory at ROCKSDB_LOG_PATH.
    assertTrue(new File(log.logPath.toUri.getPath, CopyIntoRocksDB.ROCKSDB_LOG_PATH).isDirectory)
  }

  @Test
  def storeIsReadAtTheVersionTheTableRecords(): Unit = {
    val log = newTable("read_at_version")
    load(log, Seq("/src/a.csv"))
    // A store version that the table never committed is not read by the next load.
    val txn = log.startTransaction()
    // Records b.csv in the store but never commits the transaction, so the table still holds the
    // first load's version.
    CopyIntoRocksDB.withDeduplicator(spark, txn)(_.commit(Seq("/src/b.csv")))
    CopyIntoRocksDB.withDeduplicator(spark, log.startTransaction()) { d =>
      assertFalse(d.shouldProcess("/src/a.csv"))
      assertTrue(d.shouldProcess("/src/b.csv"))
    }
  }

  @Test
  def fileIndexListsOnlyFilesNotLoaded(): Unit = {
    val log = newTable("file_index")
    val source = Files.createTempDirectory("copy-into-source").toFile
    Seq("a.csv", "b.csv").foreach(n => Files.write(new File(source, n).toPath, "1\n".getBytes))
    // A directory's URI ends in a slash; dropping it gives the base from which the loaded child
    // path is built.
    val sourcePath = new Path(source.toURI.toString.stripSuffix("/"))
    val loaded = new Path(sourcePath, "a.csv").toString
    load(log, Seq(loaded))

    CopyIntoRocksDB.withDeduplicator(spark, log.startTransaction()) { d =>
      // Listing through the deduplicator leaves out the loaded a.csv. Reading the remaining file
      // gives its single row.
      val index = new CopyIntoFileIndex(d, spark, Seq(sourcePath), Map.empty, None)
      assertEquals(Seq("b.csv"), index.inputFiles.map(new Path(_).getName).toSeq)
      val rows = spark.read.schema("v INT").csv(index.inputFiles: _*).count()
      assertEquals(1L, rows)
    }
  }

  @Test
  def sstCountIsZeroBeforeTheFirstLoad(): Unit = {
    val log = newTable("sst_count")
    CopyIntoRocksDB.withDeduplicator(spark, log.startTransaction()) { d =>
      // Before any load the store holds no SST files.
      assertEquals(0L, d.getNumSSTs)
    }
  }
}
