package com.nortevik.sql.transaction.tahoe.stats

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Union}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/**
 * The rule pins each scan of a Delta table to one snapshot of the table taken for the query.
 */
class PrepareDeltaScanSuite {

  private def session(): SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("PrepareDeltaScanSuite")
    .config("spark.ui.enabled", "false")
    .getOrCreate()

  private def preparedIndexes(plan: LogicalPlan): Seq[PreparedDeltaFileIndex] = plan.collect {
    case LogicalRelation(HadoopFsRelation(index: PreparedDeltaFileIndex, _, _, _, _, _), _, _, _) =>
      index
  }

  @Test
  def pinsTheScanToTheSnapshotOfTheQuery(): Unit = {
    val spark = session()
    val path = new File(Files.createTempDirectory("prepare-scan").toFile, "t").getPath
    spark.range(3).write.format("delta").save(path)
    spark.range(3, 5).write.format("delta").mode("append").save(path)
    val df = spark.read.format("delta").load(path).filter("id > 1")

    val prepared = new PrepareDeltaScan(spark).apply(df.queryExecution.optimizedPlan)
    val indexes = preparedIndexes(prepared)
    assertEquals(1, indexes.size)
    val snapshot = DeltaLog.forTable(spark, path).update()
    assertEquals(snapshot.version, indexes.head.version)
    assertEquals(1L, indexes.head.version)
    // The table has no partition columns: the filter is left to the reader, every file is read.
    assertEquals(Some(snapshot.numOfFiles), indexes.head.preparedScan.scanned.files)
    assertTrue(indexes.head.preparedScan.partitionFilters.isEmpty)
    assertFalse(indexes.head.preparedScan.dataFilters.isEmpty)
    assertEquals(df.collect().map(_.getLong(0)).toSet,
      DatasetEdge.ofRows(spark, prepared).collect().map(_.getLong(0)).toSet)
  }

  @Test
  def aReadOfAPinnedSnapshotScansThatSnapshot(): Unit = {
    val spark = session()
    val path = new File(Files.createTempDirectory("prepare-scan").toFile, "t").getPath
    spark.range(3).write.format("delta").save(path)
    spark.range(3, 5).write.format("delta").mode("append").save(path)
    val deltaLog = DeltaLog.forTable(spark, path)
    val pinned = LogicalRelation(
      deltaLog.createRelation(snapshotToUse = Some(deltaLog.getSnapshotAt(0))))
    val latest = LogicalRelation(deltaLog.createRelation())

    val prepared = new PrepareDeltaScan(spark).apply(Union(pinned, latest))
    assertEquals(Seq(0L, 1L), preparedIndexes(prepared).map(_.version))
    assertEquals(Seq(0L, 0L, 1L, 1L, 2L, 2L, 3L, 4L),
      DatasetEdge.ofRows(spark, prepared).collect().map(_.getLong(0)).toSeq.sorted)
  }

  @Test
  def parallelPreparationSharesOneSnapshotAcrossASelfJoin(): Unit = {
    val spark = session()
    val path = new File(Files.createTempDirectory("prepare-scan").toFile, "t").getPath
    spark.range(4).write.format("delta").save(path)
    val t = spark.read.format("delta").load(path)
    val joined = t.as("a").join(t.as("b").filter("id < 2"), "id")

    spark.conf.set(DeltaSQLConf.PARALLEL_PREPARE_DELTA_SCAN_ENABLED.key, "true")
    try {
      val prepared = new PrepareDeltaScan(spark).apply(joined.queryExecution.optimizedPlan)
      val indexes = preparedIndexes(prepared)
      assertEquals(2, indexes.size)
      assertEquals(1, indexes.map(_.preparedScan.scannedSnapshot).distinct.size)
      assertEquals(Set(0L, 1L),
        DatasetEdge.ofRows(spark, prepared).collect().map(_.getLong(0)).toSet)
    } finally {
      spark.conf.unset(DeltaSQLConf.PARALLEL_PREPARE_DELTA_SCAN_ENABLED.key)
    }
  }
}
