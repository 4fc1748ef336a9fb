/*
 * These tests call `PhotonCommandUtils.findTouchedFiles` on table `t`, which holds ids 0 to 19
 * range-partitioned into two data files and is created once for the whole class. `touchedFiles`
 * turns Photon on, passes a fresh metric, and returns the files found along with the metric's row
 * count; `fileOf` names the data file that holds a given id, and the expected file lists are built
 * from it. A separate table `d` checks that a DELETE run with Photon keeps the file it does not
 * touch.
 */
package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{SparkSession}
import org.apache.spark.sql.execution.metric.SQLMetrics
import org.apache.spark.sql.functions.{col, expr}

/**
 * The files of a table of the format, made by SQL in a session of the runtime, that hold the
 * rows matching a condition.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PhotonCommandUtilsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "PhotonCommandUtilsSuite")
    // Two data files, each holding a range of ids.
    spark.sql("CREATE TABLE t USING delta AS SELECT /*+ REPARTITION_BY_RANGE(2, id) */ id " +
      "FROM range(20)")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def touchedFiles(cond: org.apache.spark.sql.Column): (Seq[String], Long) = {
    // A new metric for each call, so counts from earlier calls do not add up.
    val metric = SQLMetrics.createMetric(spark.sparkContext, "touched rows")
    spark.conf.set(DatabricksSQLConf.PHOTON_ENABLED.key, "true")
    try {
      val files = PhotonCommandUtils.findTouchedFiles(spark, cond.expr, spark.table("t"), metric)
      (files.toSeq, metric.value)
    } finally {
      spark.conf.unset(DatabricksSQLConf.PHOTON_ENABLED.key)
    }
  }

  private def fileOf(id: Long): String =
    spark.table("t").where(col("id") === id).select(expr("input_file_name()")).head.getString(0)

  @Test
  def deleteWithPhotonRewritesOnlyTheFilesOfTheMatchingRows(): Unit = {
    spark.sql("CREATE TABLE d USING delta AS SELECT /*+ REPARTITION_BY_RANGE(2, id) */ id " +
      "FROM range(20)")
    // Ids below 5 and id 19 sit in different range files, so the file of id 19 must still be part
    // of the table after the delete.
    val untouched = spark.table("d").where("id = 19").select(expr("input_file_name()")).head
    spark.conf.set(DatabricksSQLConf.PHOTON_ENABLED.key, "true")
    try spark.sql("DELETE FROM d WHERE id < 5") finally {
      spark.conf.unset(DatabricksSQLConf.PHOTON_ENABLED.key)
    }
    assertEquals((5L until 20L).toSet, spark.table("d").collect().map(_.getLong(0)).toSet)
    assertTrue(spark.table("d").inputFiles.contains(untouched.getString(0)))
  }

  @Test
  def findsTheFilesOfTheMatchingRows(): Unit = {
    // Ids 0 to 4 lie in the low-range file and are counted as 5 rows; even ids appear in both
    // files and number 10.
    val (files, rows) = touchedFiles(col("id") < 5)
    assertEquals(Seq(fileOf(0)), files)
    assertEquals(5L, rows)
    val (all, allRows) = touchedFiles(col("id") % 2 === 0)
    assertEquals(Set(fileOf(0), fileOf(19)), all.toSet)
    assertEquals(10L, allRows)
  }

  @Test
  def conditionWithASubquery(): Unit = {
    // The subquery yields ids 18 and 19, both in the file of id 19, so 2 rows are counted.
    val (files, rows) = touchedFiles(expr("id IN (SELECT id FROM t WHERE id >= 18)"))
    assertEquals(Seq(fileOf(19)), files)
    assertEquals(2L, rows)
  }

  @Test
  def noMatchingRows(): Unit = {
    val (files, rows) = touchedFiles(col("id") < 0)
    assertTrue(files.isEmpty)
    assertEquals(0L, rows)
  }

  @Test
  def photonMustBeEnabled(): Unit = {
    val metric = SQLMetrics.createMetric(spark.sparkContext, "touched rows")
    // Called without setting the Photon flag, the lookup fails with an AssertionError.
    assertThrows(classOf[AssertionError], () =>
      PhotonCommandUtils.findTouchedFiles(spark, (col("id") < 5).expr, spark.table("t"), metric))
  }
}
