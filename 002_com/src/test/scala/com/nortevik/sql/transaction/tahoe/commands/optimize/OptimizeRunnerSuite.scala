/*
 * Runs OPTIMIZE and its helpers on small tables, in one session kept for the whole class. Tests
 * set session confs through a wrapper that unsets them afterwards, so each later test starts from
 * defaults. The tests cover incremental clustering, with a kd-tree kept in the table configuration
 * and node tags on files, and choosing files by a Z-cube merge strategy. They also cover the error
 * for an unknown strategy name, packing sizes into bins, and an OPTIMIZE that commits nothing.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.io.skipping.KdTreeMetadataSerializer
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.OptimizeTestTables
import com.nortevik.sql.transaction.tahoe.commands.optimize.OptimizeRunner.AddFileWithNumRecords
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.zorder.ZCubeMergeStrategy
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{Row, SparkSession}

/**
 * OPTIMIZE through [[OptimizeRunner]] in a session of the runtime: incremental clustering along
 * a kd-tree kept with the table, and the rules that pick the files and bins.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OptimizeRunnerSuite {

  /**
   * Set once in startSession; the PER_CLASS lifecycle lets the BeforeAll and AfterAll methods be
   * instance methods sharing this field.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "OptimizeRunnerSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def newTable(prefix: String, numFiles: Int): String =
    OptimizeTestTables.newTable(spark, prefix, numFiles)

  private def ids(dir: String): Seq[Long] = OptimizeTestTables.ids(spark, dir)

  /**
   * Keys are unset afterwards, not restored, so a value set before the call is gone once it
   * returns, even when body throws.
   */
  private def withConfs[T](confs: (String, String)*)(body: => T): T = {
    confs.foreach { case (k, v) => spark.conf.set(k, v) }
    try body finally confs.foreach { case (k, _) => spark.conf.unset(k) }
  }

  @Test
  def incrementalClusteringKeepsItsKdTreeWithTheTable(): Unit = {
    val dir = newTable("clustering", 4)
    withConfs(
      DeltaSQLConf.DELTA_USE_INCREMENTAL_CLUSTERING.key -> "true",
      DeltaSQLConf.DELTA_INCREMENTAL_CLUSTERING_NODE_FILE_COUNT_THRESHOLD.key -> "1") {
      // Field 1 of the result row is a struct whose field 1 is expected to equal the four files of
      // the table.
      val result = spark.sql(s"OPTIMIZE delta.`$dir` ZORDER BY (id)").head()
      assertEquals(4L, result.getStruct(1).getLong(1))
    }
    val snapshot = DeltaLog.forTable(spark, dir).update()
    assertEquals((0L until 40L).toSeq, ids(dir))
    // The tree is rebuilt from a string held in the table configuration under the clustering
    // property.
    val tree = KdTreeMetadataSerializer.deserialize(
      snapshot.metadata.configuration(KdTreeMetadataSerializer.CLUSTERING_METADATA_PROP))
    val files = snapshot.allFiles.collect()
    assertTrue(files.forall(_.tag(AddFile.Tags.KD_TREE_NODE_ID).nonEmpty))
    // Every file's node id tag, read as an integer, must be at least the id of the deserialized
    // tree.
    assertTrue(files.flatMap(_.tag(AddFile.Tags.KD_TREE_NODE_ID)).forall(_.toInt >= tree.id))
  }

  @Test
  def theExistingMergeStrategyKeepsZCubesThatReachedTheMinimumSize(): Unit = {
    // Builds an AddFile of the given size, tagged with a Z-cube id when one is given, wrapped with
    // record counts of one.
    def file(path: String, size: Long, cube: Option[String]): AddFileWithNumRecords = {
      val add = AddFile(path, Map.empty, size, 0L, dataChange = false)
      AddFileWithNumRecords(
        cube.map(add.copyWithTag(AddFile.Tags.ZCUBE_ID, _)).getOrElse(add), 1L, 1L)
    }
    val files = Seq(
      file("new1", 10, None), file("new2", 10, None),
      file("big1", 60, Some("big")), file("big2", 60, Some("big")),
      file("small1", 10, Some("small")), file("small2", 10, Some("small")))
    // With a minimum cube size of 100, cube big holds 60 + 60 = 120 and is left out, while cube
    // small holds 10 + 10 = 20 and is picked after the untagged files, in input order.
    withConfs(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MIN_CUBE_SIZE.key -> "100") {
      // getByName returns an Option; an unknown name gives None, as the last assertion checks.
      val strategy = ZCubeMergeStrategy.getByName("existing").get
      val picked = strategy(files.iterator, spark.sessionState.conf).map(_.addFile.path).toSeq
      assertEquals(Seq("new1", "new2", "small1", "small2"), picked)
    }
    assertEquals(None, ZCubeMergeStrategy.getByName("unknown"))
  }

  @Test
  def anUnknownMergeStrategyFailsTheRun(): Unit = {
    val dir = newTable("strategy", 2)
    withConfs(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MERGE_STRATEGY.key -> "unknown") {
      // The unknown name surfaces as an IllegalArgumentException whose message contains the name.
      val e = assertThrows(classOf[IllegalArgumentException],
        () => spark.sql(s"OPTIMIZE delta.`$dir` ZORDER BY (id)").collect())
      assertTrue(e.getMessage.contains("unknown"))
    }
  }

  @Test
  def binPackBySizeClosesABinAtTheMaximum(): Unit = {
    // Under a maximum of 8, the inputs 5, 3, 4 and 9 are expected as bins 3 + 4 = 7, then 5, then
    // 9, which is not input order.
    val sizes = Seq(5L, 3L, 4L, 9L)
    assertEquals(Seq(Seq(3L, 4L), Seq(5L), Seq(9L)),
      OptimizeRunner.binPackBySize[Long, Long](sizes, identity, identity, 8L))
    // A bin may reach the maximum; an element above it gets a bin of its own.
    assertEquals(Seq(Seq(4L, 4L), Seq(10L)),
      OptimizeRunner.binPackBySize[Long, Long](Seq(10L, 4L, 4L), identity, identity, 8L))
    // A soft maximum closes a full bin even for an element of no size.
    assertEquals(Seq(Seq(0L, 0L)),
      OptimizeRunner.binPackBySize[Long, Long](Seq(0L, 0L), identity, identity, 0L))
    assertEquals(Seq(Seq(0L), Seq(0L)), OptimizeRunner.binPackBySize[Long, Long](
      Seq(0L, 0L), identity, identity, 0L, isSoftMax = true))
  }

  @Test
  def optimizeOfATableOfLargeFilesCommitsNothing(): Unit = {
    val dir = newTable("large", 3)
    // A minimum file size of 1 byte is expected to leave no file to compact, so both values of the
    // metrics struct are zero.
    withConfs(DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE.key -> "1") {
      assertEquals(Row(0L, 0L), spark.sql(s"OPTIMIZE delta.`$dir`").head().getStruct(1))
    }
    // The log is expected to stay at version 2, with no commit added by OPTIMIZE.
    assertEquals(2L, DeltaLog.forTable(spark, dir).update().version)
  }
}
