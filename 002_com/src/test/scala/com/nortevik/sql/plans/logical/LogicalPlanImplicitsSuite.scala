package com.nortevik.sql.plans.logical

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{AnalysisException, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, Project}
import org.apache.spark.sql.expressions.scalalang.typed
import org.apache.spark.sql.functions.{col, lit}

/** The LogicalPlan DSL wraps plans in projections and filters built from columns. */
class LogicalPlanImplicitsSuite {

  @Test
  def selectWhereAndWithColumnBuildPlans(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("LogicalPlanImplicitsSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val plan = spark.range(5).toDF("a").queryExecution.analyzed

      val selected = plan.select(col("a"))
      assertTrue(selected.isInstanceOf[Project])
      assertEquals(Seq("a"), selected.output.map(_.name))

      val filtered = plan.where(col("a") > 2)
      assertTrue(filtered.isInstanceOf[Filter])

      // An existing column of the same name is kept beside the new one.
      val withCol = plan.withColumn("a", lit(1))
      assertEquals(Seq("a", "a"), withCol.output.map(_.name))
      assertEquals(Seq(0L, 1L, 2L, 3L, 4L),
        DatasetEdge.ofRows(spark, plan.select(col("a"))).collect().map(_.getLong(0)).toSeq)

      // A typed aggregate without an input deserializer is refused.
      val typedSum = typed.sumLong[Long](identity)
      assertThrows(classOf[AnalysisException], () => plan.select(typedSum))
    } finally {
      spark.stop()
    }
  }
}
