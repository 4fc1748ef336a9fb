package com.nortevik.sql.io.parquet

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.types.{LongType, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * With Spark's own nested pruning off and the rule's setting on, a query of the program's session
 * that reads one field of a struct column reads only that field from the Parquet relation: the
 * session's optimizer runs the rule.
 */
class ParquetSchemaPruningSuite {

  @Test
  def prunesUnreadStructFields(): Unit = {
    val dir = Files.createTempDirectory("schema-pruning").toFile
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "ParquetSchemaPruningSuite",
      "spark.sql.optimizer.nestedSchemaPruning.enabled" -> "false",
      "spark.databricks.optimizer.parquetNestedSchemaPruning.enabled" -> "true")
    try {
      val path = new File(dir, "t").getPath
      spark.range(3).selectExpr("named_struct('b', id, 'c', id * 2) AS a").write.parquet(path)
      val query = spark.sql(s"SELECT a.b FROM parquet.`$path`")
      val relation = query.queryExecution.optimizedPlan.collectFirst {
        case LogicalRelation(r: HadoopFsRelation, _, _, _) => r
      }.get
      assertEquals(new StructType().add("a", new StructType().add("b", LongType)),
        relation.dataSchema)
      assertEquals(Seq(0L, 1L, 2L), query.collect().map(_.getLong(0)).toSeq.sorted)
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}
