package com.nortevik.sql.transaction.tahoe.stats

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.nortevik.sql.DatabricksTestSession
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

  private def session(): SparkSession = DatabricksTestSession.getOrCreate()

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

    val indexes = preparedIndexes(df.queryExecution.optimizedPlan)
    assertEquals(1, indexes.size)
    val snapshot = DeltaLog.forTable(spark, path).update()
    assertEquals(snapshot.version, indexes.head.version)
    assertEquals(1L, indexes.head.version)
    // The table has no partition columns: the filter is left to the reader, every file is read.
    assertEquals(Some(snapshot.numOfFiles), indexes.head.preparedScan.scanned.files)
    assertTrue(indexes.head.preparedScan.partitionFilters.isEmpty)
    assertFalse(indexes.head.preparedScan.dataFilters.isEmpty)
    assertEquals(Set(2L, 3L, 4L), df.collect().map(_.getLong(0)).toSet)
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

    val union = DatasetEdge.ofRows(spark, Union(pinned, latest))
    assertEquals(Seq(0L, 1L), preparedIndexes(union.queryExecution.optimizedPlan).map(_.version))
    assertEquals(Seq(0L, 0L, 1L, 1L, 2L, 2L, 3L, 4L),
      union.collect().map(_.getLong(0)).toSeq.sorted)
  }

  @Test
  def parallelPreparationSharesOneSnapshotAcrossASelfJoin(): Unit = {
    // The rule reads the flag when the session builds its optimizer, at its first query.
    val spark = session().newSession()
    spark.conf.set(DeltaSQLConf.PARALLEL_PREPARE_DELTA_SCAN_ENABLED.key, "true")
    val path = new File(Files.createTempDirectory("prepare-scan").toFile, "t").getPath
    spark.range(4).selectExpr("id", "id * 10 AS v").write.format("delta").save(path)
    val t = spark.read.format("delta").load(path)
    // A filter of the join key would be inferred for both sides, making the two scans one.
    val joined = t.as("a").join(t.as("b").filter("v < 20"), "id").select("id")

    val indexes = preparedIndexes(joined.queryExecution.optimizedPlan)
    assertEquals(2, indexes.size)
    assertEquals(1, indexes.map(_.preparedScan.scannedSnapshot).distinct.size)
    // The two scans were listed on the rule's pool.
    assertTrue(Thread.getAllStackTraces.keySet.asScala.exists(
      _.getName.startsWith("delta-scan-preparation")))
    assertEquals(Set(0L, 1L), joined.collect().map(_.getLong(0)).toSet)
  }
}
