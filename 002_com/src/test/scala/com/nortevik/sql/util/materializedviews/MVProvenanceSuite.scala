/*
 * Tests that a materialized view's provenance round-trips through a Delta table. Each test builds
 * a new three-row Delta table and creates a provenance for a query and its input versions. A test
 * then either commits the provenance in a transaction of that table and reads it back, reads a
 * table that never got one, or compares it with one parsed from a materialization name. The
 * PER_CLASS lifecycle lets @BeforeAll be an instance method that starts the session once.
 */
package com.nortevik.sql.util.materializedviews

import java.nio.file.Files

import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

/**
 * The provenance of a materialized view's table: the versions of the tables it was computed from,
 * kept in the table's `_enzyme_log` folder and pinned by a transaction of the table.
 */
@TestInstance(Lifecycle.PER_CLASS)
class MVProvenanceSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .setAppName("MVProvenanceSuite").set("spark.ui.enabled", "false"))
  }

  private def newTable(): DeltaLog = {
    // Each call makes its own temporary directory, so tests never share a table; the write creates
    // the child folder t.
    val path = Files.createTempDirectory("mv-target").resolve("t").toString
    spark.range(3).write.format("delta").save(path)
    DeltaLog.forTable(spark, path)
  }

  @Test
  def committedProvenanceIsReadBack(): Unit = {
    val deltaLog = newTable()
    val provenance = MVProvenance.createMVProvenance("SELECT * FROM src", Map("/src" -> 3L),
      deltaLog)
    MVProvenance.commitMVProvenance(deltaLog, provenance, deltaLog.startTransaction(), Nil,
      DeltaOperations.ManualUpdate)

    val read = MVProvenance.getMVProvenance(deltaLog).get
    assertEquals(provenance, read.provenance)
    // The read-back records the table version holding the provenance commit, and nothing commits
    // after it, so that version equals the latest.
    assertEquals(deltaLog.update().version, read.targetDeltaLogVersion)
    assertEquals(Seq(Some(3L)), read.provenance.inputVersions.map(_.version))
  }

  @Test
  def tableWithoutProvenanceHasNone(): Unit = {
    assertEquals(None, MVProvenance.getMVProvenance(newTable()))
  }

  @Test
  def initialProvenanceIsParsedFromTheMaterializationName(): Unit = {
    val deltaLog = newTable()
    // Query text, the separator, then a JSON map from path to version: parsing q, separator,
    // {"/src":7} must give query q with /src at version 7.
    val name = "q" + GetQueryIfMaterializedView.MAT_INPUT_VERSION_SEPARATOR + """{"/src":7}"""
    assertEquals(MVProvenance.createMVProvenance("q", Map("/src" -> 7L), deltaLog),
      MVProvenance.createInitialMVProvenance(name, deltaLog))
  }
}
