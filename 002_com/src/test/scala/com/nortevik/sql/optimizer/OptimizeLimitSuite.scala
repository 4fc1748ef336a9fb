package com.nortevik.sql.optimizer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, LogicalPlan}

/**
 * The "Optimize Limit" batch of DatabricksEdge: a LIMIT over a partitioned catalog table runs
 * eagerly on its first partitions while planning, and the query becomes the rows found when they
 * fill the limit.
 */
class OptimizeLimitSuite {

  private val prefix = "spark.databricks.optimizer.optimizeLimit."

  @Test
  def limitOverPartitionedTableBecomesItsRows(): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("OptimizeLimitSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.warehouse.dir",
        java.nio.file.Files.createTempDirectory("warehouse").toString)
      .getOrCreate()
    try {
      spark.range(50).selectExpr("id", "id % 5 AS p").write.partitionBy("p").saveAsTable("t")
      val rule = OptimizeLimit(spark.sessionState.catalog)
      def optimize(sql: String): LogicalPlan = rule(spark.sql(sql).queryExecution.optimizedPlan)
      val query = "SELECT * FROM t LIMIT 5"
      // Off by default.
      assertFalse(optimize(query).isInstanceOf[LocalRelation])

      spark.conf.set(prefix + "enabled", "true")
      spark.conf.set(prefix + "partitionsToFetch", "2")
      optimize(query) match {
        case l: LocalRelation =>
          assertEquals(5, l.data.size)
          assertEquals(Seq("id", "p"), l.output.map(_.name))
          // Only the first two partitions were read.
          assertTrue(l.data.forall(r => r.getLong(1) < 2))
        case other => fail(s"not rewritten: $other")
      }

      // The first two partitions hold 20 rows: a LIMIT of 25 is not filled, the plan stays.
      assertFalse(optimize("SELECT * FROM t LIMIT 25").isInstanceOf[LocalRelation])
      // A table with no more partitions than are fetched is left alone.
      spark.conf.set(prefix + "partitionsToFetch", "5")
      assertFalse(optimize(query).isInstanceOf[LocalRelation])
      // A limit over the maximum is left alone.
      spark.conf.set(prefix + "partitionsToFetch", "2")
      spark.conf.set(prefix + "maxLimit", "3")
      assertFalse(optimize(query).isInstanceOf[LocalRelation])
      // A filter on a partition column could reject the listed partitions: the plan stays.
      spark.conf.set(prefix + "maxLimit", "1000")
      spark.conf.set(prefix + "supportFilter", "true")
      assertFalse(optimize("SELECT * FROM t WHERE p = 4 LIMIT 5").isInstanceOf[LocalRelation])
      assertTrue(optimize("SELECT * FROM t WHERE id >= 0 LIMIT 5").isInstanceOf[LocalRelation])
    } finally {
      spark.sql("DROP TABLE IF EXISTS t")
      spark.stop()
    }
  }
}
