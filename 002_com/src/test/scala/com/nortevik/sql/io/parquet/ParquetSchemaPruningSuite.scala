package com.nortevik.sql.io.parquet

import java.io.File
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.types.{LongType, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * With Spark's own nested pruning off and the rule's setting on, a query that reads one field of a
 * struct column reads only that field from the Parquet relation.
 */
class ParquetSchemaPruningSuite {

  @Test
  def prunesUnreadStructFields(): Unit = {
    val dir = Files.createTempDirectory("schema-pruning").toFile
    val spark = SparkSession.builder()
      .master("local[1]")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.optimizer.nestedSchemaPruning.enabled", "false")
      .config("spark.databricks.optimizer.parquetNestedSchemaPruning.enabled", "true")
      .getOrCreate()
    try {
      val path = new File(dir, "t").getPath
      spark.range(3).selectExpr("named_struct('b', id, 'c', id * 2) AS a").write.parquet(path)
      val plan = spark.read.parquet(path).selectExpr("a.b").queryExecution.analyzed
      assertTrue(ParquetSchemaPruning.isEnabled)
      val pruned = ParquetSchemaPruning.rewrite(plan)
      val relation = pruned.collectFirst {
        case LogicalRelation(r: HadoopFsRelation, _, _, _) => r
      }.get
      assertEquals(new StructType().add("a", new StructType().add("b", LongType)),
        relation.dataSchema)
      assertEquals(Seq(0L, 1L, 2L),
        spark.sessionState.executePlan(pruned).toRdd.map(_.getLong(0)).collect().toSeq.sorted)
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}
