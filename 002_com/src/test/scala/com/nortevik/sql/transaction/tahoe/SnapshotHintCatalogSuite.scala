package com.nortevik.sql.transaction.tahoe

import java.io.File

import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.sql.{SaveMode, SparkSession, UnityCatalogTestSession}

/**
 * Snapshot hints on a cluster of its own that runs Unity Catalog over the in-memory catalog
 * service: the catalog entry of a managed Delta table carries the attributes of its latest commit,
 * from which the reads of the table through the catalog load its snapshot. The cluster is stopped
 * at the end; the other suites start theirs again.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SnapshotHintCatalogSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startCluster(): Unit = {
    spark = UnityCatalogTestSession.startCluster("SnapshotHintCatalogSuite",
      DeltaSQLConf.SNAPSHOT_HINT_ENABLED.key -> "true",
      // The cluster refuses the file names that the collection of file statistics reads.
      DeltaSQLConf.DELTA_COLLECT_STATS.key -> "false")
  }

  @AfterAll
  def stopCluster(): Unit = UnityCatalogTestSession.stopCluster()

  @Test
  def aCatalogTableIsReadAtItsLatestCommitWithoutListingTheLog(): Unit = {
    val (ident, location) = UnityCatalogTestSession.createDeltaTable(spark)
    // The read through the catalog ties the table's log to the catalog entry, so the commits hand
    // their attributes to the log store.
    spark.sessionState.catalog.getTableMetadata(ident)
    spark.range(1).write.format("delta").save(location.toString)
    spark.range(1).write.format("delta").mode(SaveMode.Append).save(location.toString)

    // A commit file that the catalog's commit service never took: a listing of the log would read
    // it, the snapshot of the hint does not.
    val stray = FileNames.deltaFile(new Path(new Path(location), "_delta_log"), 2L)
    assertTrue(new File(stray.toUri).createNewFile())
    spark.sessionState.catalog.getTableMetadata(ident)
    assertEquals(1L, DeltaLog.forTable(spark, new Path(location)).unsafeVolatileSnapshot.version)
  }
}
