package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.{CommitInfo, FileAction}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.FileNames
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * Auto compaction after the appends of a session of the runtime, asked for by the table property
 * `delta.autoOptimize.autoCompact`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AutoCompactSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "AutoCompactSuite")
    spark.conf.set(DeltaSQLConf.DELTA_AUTO_COMPACT_MIN_NUM_FILES.key, "3")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** Creates the table `name` with `properties` and appends ten ids to it three times. */
  private def appendThrice(name: String, properties: String): DeltaLog = {
    spark.sql(s"CREATE TABLE $name (id BIGINT) USING delta $properties")
    (0 until 3).foreach { i =>
      spark.sql(s"INSERT INTO $name SELECT id FROM range(${i * 10}, ${i * 10 + 10}, 1, 1)")
    }
    DeltaLog.forTable(spark,
      spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)).location.getPath)
  }

  @Test
  def appendsAreCompactedOnceThePartitionHoldsTheFewestFilesToCompact(): Unit = {
    val log = appendThrice("ac_t", "TBLPROPERTIES ('delta.autoOptimize.autoCompact' = 'true')")
    // Versions 1 and 2 leave fewer than three files; the append of version 3 is compacted in 4.
    val snapshot = log.update()
    assertEquals(4L, snapshot.version)
    assertEquals(1L, snapshot.numOfFiles)
    val commit = log.readDeltaFile(FileNames.deltaFile(log.logPath, 4), log.newDeltaHadoopConf())
    assertEquals(Some("OPTIMIZE"), commit.collectFirst { case c: CommitInfo => c.operation })
    assertFalse(commit.exists {
      case f: FileAction => f.dataChange
      case _ => false
    })
    assertEquals(0L until 30L, spark.table("ac_t").collect().map(_.getLong(0)).toSeq.sorted)

    val plain = appendThrice("plain_t", "").update()
    assertEquals(3L, plain.version)
    assertEquals(3L, plain.numOfFiles)
  }
}
