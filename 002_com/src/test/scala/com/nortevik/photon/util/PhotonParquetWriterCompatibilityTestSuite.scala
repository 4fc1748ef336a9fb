package com.nortevik.photon.util

import java.io.File
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.photon.PhotonTestSession
import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED

/** The Parquet writer compatibility tables and the worksheets that compare them. */
class PhotonParquetWriterCompatibilityTestSuite {

  @Test
  def theSparkWorksheetFindsNoDifferenceBetweenTheTablesOfBothWriters(): Unit =
    PhotonTestSession.withSession("local[2]",
      // The comparisons run in Spark: the native stand-in returns no rows.
      PHOTON_ENABLED.key -> "false",
      "spark.sql.shuffle.partitions" -> "2",
      // The random dates and timestamps reach before the Gregorian calendar.
      "spark.sql.parquet.datetimeRebaseModeInWrite" -> "CORRECTED",
      "spark.sql.parquet.int96RebaseModeInWrite" -> "CORRECTED") { spark =>
      val rootDir = Files.createTempDirectory("compatibility").toFile
      try check(spark, rootDir) finally FileUtils.deleteQuietly(rootDir)
    }

  private def check(spark: SparkSession, rootDir: File): Unit = {
    val test = new PhotonParquetWriterCompatibilityTest(spark, new Path(rootDir.toURI))
    val worksheets = test.genAllWorksheets(test.genAllTables())
    assertEquals(test.CompatibleSystems.values.map(_.toString.toLowerCase + ".sql"),
      rootDir.list().filter(_.endsWith(".sql")).toSet)

    // The worksheet's comparisons join both tables and keep the rows that differ.
    val statements = worksheets(test.CompatibleSystems.SPARK).stripSuffix(";").split(";\n\n")
    statements.filter(!_.startsWith("SELECT")).foreach(spark.sql)
    val comparisons = statements.filter(_.contains("FULL OUTER JOIN"))
    assertTrue(comparisons.nonEmpty)
    comparisons.take(20).foreach(q => assertEquals(0L, spark.sql(q).count(), q))
  }
}
