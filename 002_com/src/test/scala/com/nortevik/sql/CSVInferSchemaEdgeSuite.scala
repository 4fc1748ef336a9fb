/*
 * Writes each CSV string to its own file in a temp directory, turns the files into Hadoop
 * FileStatus objects and infers a schema from them with CSVInferSchemaEdge.inferEdge. Every call
 * switches header, inferSchema and date-format detection on. Tests read each column's type and the
 * pattern stored under the detected-format metadata key. infer uses the edge options class, while
 * inferAs takes any options constructor, which lets one test use stock CSVOptions.
 */
package com.nortevik.sql

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path => JPath}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.csv.{CSVOptions, CSVOptionsWithEdgeFields}
import org.apache.spark.sql.catalyst.util.DateFormatDetector.DETECTED_DATE_FORMAT_ATTR_KEY
import org.apache.spark.sql.types._

/**
 * CSV schema inference of the program's sessions, with the date pattern of each date column
 * detected from its values.
 */
class CSVInferSchemaEdgeSuite {

  private def infer(options: Map[String, String], files: String*): StructType =
    inferAs(new CSVOptionsWithEdgeFields(_, true, _), options, files: _*)

  private def inferAs(
      newOptions: (Map[String, String], String) => CSVOptions,
      options: Map[String, String],
      files: String*): StructType = {
    // The split-by-split test relies on this call giving back the session whose conf it changed.
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]").setAppName("CSVInferSchemaEdgeSuite").set("spark.ui.enabled", "false"))
    val dir = Files.createTempDirectory("csv-infer")
    // String i becomes part-i.csv, so the files keep the order they were passed in.
    val statuses = files.zipWithIndex.map { case (content, i) =>
      statusOf(spark, Files.write(dir.resolve(s"part-$i.csv"),
        content.getBytes(StandardCharsets.UTF_8)))
    }
    // Caller options come after the defaults, so a caller key with the same name replaces a
    // default.
    val csvOptions = newOptions(
      Map("header" -> "true", "inferSchema" -> "true", "detectDateFormat" -> "true") ++ options,
      spark.sessionState.conf.sessionLocalTimeZone)
    CSVInferSchemaEdge.inferEdge(spark, statuses, csvOptions)
  }

  private def statusOf(spark: SparkSession, file: JPath): FileStatus = {
    val path = new Path(file.toUri)
    path.getFileSystem(spark.sessionState.newHadoopConf()).getFileStatus(path)
  }

  @Test
  def dateColumnGetsItsDetectedPattern(): Unit = {
    val field = infer(Map.empty, "d\n2021-01-31\n2021-02-01")("d")
    assertEquals(DateType, field.dataType)
    assertEquals("yyyy-MM-dd", field.metadata.getString(DETECTED_DATE_FORMAT_ATTR_KEY))
  }

  @Test
  def laterValuesNarrowTheCandidatePatterns(): Unit = {
    // 01/02/2021 fits both dd/MM/yyyy and MM/dd/yyyy, but 25/02/2021 has no month 25, which leaves
    // only dd/MM/yyyy.
    val field = infer(Map.empty, "d\n01/02/2021\n25/02/2021")("d")
    assertEquals(DateType, field.dataType)
    assertEquals("dd/MM/yyyy", field.metadata.getString(DETECTED_DATE_FORMAT_ATTR_KEY))
  }

  @Test
  def stockOptionsDetectThePatternOnTheFilesToo(): Unit = {
    val field = inferAs(new CSVOptions(_, true, _), Map.empty, "e\n31/01/2021\n01/02/2021")("e")
    assertEquals(DateType, field.dataType)
    assertEquals("dd/MM/yyyy", field.metadata.getString(DETECTED_DATE_FORMAT_ATTR_KEY))
  }

  @Test
  def ambiguousPatternsBecomeStringsUnlessATimestampPatternMatches(): Unit = {
    // Both values read as day/month and as month/day, so no single date pattern is left.
    val csv = "d\n01/02/2021\n03/04/2021"
    assertEquals(StringType, infer(Map.empty, csv)("d").dataType)
    assertEquals(TimestampType, infer(Map("timestampFormat" -> "dd/MM/yyyy"), csv)("d").dataType)
  }

  @Test
  def filesWithDifferentPatternsMergeToString(): Unit = {
    // Column d gets yyyy-MM-dd in one file and a dotted pattern in the other, so it merges to
    // string; n merges 1 and 2.5 to double.
    val schema = infer(Map.empty, "d,n\n2021-01-31,1", "d,n\n31.01.2021,2.5")
    assertEquals(StringType, schema("d").dataType)
    assertEquals(DoubleType, schema("n").dataType)
  }

  @Test
  def numbersStayNumbers(): Unit = {
    // 10000000000 exceeds the Int maximum of 2147483647, so l is Long; the empty value in the
    // second row widens neither column.
    val schema = infer(Map.empty, "i,l\n1,10000000000\n2,")
    assertEquals(IntegerType, schema("i").dataType)
    assertEquals(LongType, schema("l").dataType)
  }

  @Test
  def skippedRowsAreNotInferred(): Unit = {
    val schema = infer(Map("skipRows" -> "1"), "junk line\nd\n2021-01-31")
    assertEquals(Seq("d"), schema.fieldNames.toSeq)
    assertEquals(DateType, schema("d").dataType)
  }

  @Test
  def skippedRowsAreNotInferredWhenAFileIsInferredSplitBySplit(): Unit = {
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]").setAppName("CSVInferSchemaEdgeSuite").set("spark.ui.enabled", "false"))
    // Files over twice this size are inferred split by split.
    spark.conf.set("spark.sql.files.maxPartitionBytes", "16")
    try {
      // The file is 44 bytes, over 32, so it is split; the junk line must still be skipped rather
      // than read as the header.
      val schema = infer(Map("skipRows" -> "1"), "junk line\nd\n2021-01-31\n2021-02-01\n2021-02-02")
      assertEquals(Seq("d"), schema.fieldNames.toSeq)
      assertEquals(DateType, schema("d").dataType)
    } finally {
      // Unset even on failure, so the small split size does not reach later tests that get this
      // session.
      spark.conf.unset("spark.sql.files.maxPartitionBytes")
    }
  }
}
