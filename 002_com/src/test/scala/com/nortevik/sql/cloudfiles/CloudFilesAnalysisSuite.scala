package com.nortevik.sql.cloudfiles

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{DatasetEdge, Row, SparkSession}
import org.apache.spark.sql.catalyst.analysis.UnresolvedTableValuedFunction
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.types.{LongType, StringType}

/** cloud_files_snapshot: the rule replaces the function with a relation over the sampled files. */
class CloudFilesAnalysisSuite {

  @Test
  def snapshotReadsTheJsonFilesWithTheRescuedColumn(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("CloudFilesAnalysisSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    val dir = Files.createTempDirectory("cf")
    Files.write(dir.resolve("a.json"), """{"x":1}""".getBytes(StandardCharsets.UTF_8))

    val plan = CloudFilesAnalysis(spark).rewrite(UnresolvedTableValuedFunction(
      "cloud_files_snapshot", Seq(Literal(dir.toUri.toString))))

    val relation = plan.asInstanceOf[LogicalRelation]
    assertTrue(relation.relation.asInstanceOf[HadoopFsRelation].location
      .isInstanceOf[CloudFilesBatchTVFFileIndex])
    assertEquals(LongType, relation.schema("x").dataType)
    assertEquals(StringType, relation.schema("_rescued_data").dataType)
    assertEquals(Seq(Row(1L, null)), DatasetEdge.ofRows(spark, plan).collect().toSeq)
  }
}
