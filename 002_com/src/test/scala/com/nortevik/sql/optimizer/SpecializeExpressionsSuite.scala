package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.SpecializedScalaUDF

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.DatasetEdge
import org.apache.spark.sql.catalyst.expressions.{IsNotNull, IsNull, ScalaUDF, Size}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.functions.{size, typedLit}

/**
 * The "Optimize Array Size and Null Check" and "Specialize Expressions" batches of
 * DatabricksEdge: sizes and null checks of arrays the plan knows become their values, and Scala
 * UDFs of primitives are called through their specialized methods, with the same rows.
 */
class SpecializeExpressionsSuite {

  private val spark = DatabricksTestSession.getOrCreate()

  private def rows(plan: LogicalPlan): Seq[String] =
    DatasetEdge.ofRows(spark, plan).collect().map(_.toString).toSeq

  private def count(plan: LogicalPlan)(f: PartialFunction[Any, Unit]): Int =
    plan.expressions.flatMap(_.collect { case e if f.isDefinedAt(e) => e }).length

  @Test
  def sizesOfKnownArraysBecomeTheirValues(): Unit = {
    val plan = spark.sql("SELECT size(array(id, id + 1, NULL)) AS built, size(array()) AS empty, " +
      "size(a) AS other FROM (SELECT id, IF(id = 1, NULL, array(id)) AS a FROM range(3))")
      .queryExecution.optimizedPlan
    val optimized = OptimizeArraySize(plan)
    assertEquals(1, count(optimized) { case _: Size => }, optimized.treeString)
    assertEquals(rows(plan), rows(optimized))
    // A literal array.
    val literal = spark.range(1).select(size(typedLit(Seq(1, 2, 3)))).queryExecution.analyzed
    assertEquals(Seq("[3]"), rows(OptimizeArraySize(literal)))
    assertEquals(0, count(OptimizeArraySize(literal)) { case _: Size => })
  }

  @Test
  def nullChecksOfNonNullableArraysBecomeTheirValues(): Unit = {
    val plan = spark.sql("SELECT isnull(array(id)), isnotnull(array(id)), isnull(a), " +
      "isnotnull(a), isnull(id) FROM (SELECT id, IF(id = 1, NULL, array(id)) AS a FROM range(3))")
      .queryExecution.analyzed
    val optimized = OptimizeArrayNullCheck(plan)
    // The checks of the nullable array and of the number stay.
    assertEquals(3, count(optimized) { case _: IsNull | _: IsNotNull => })
    assertEquals(rows(plan), rows(optimized))
  }

  @Test
  def scalaUDFsOfPrimitivesAreSpecialized(): Unit = {
    spark.udf.register("specialize_plus_one", (x: Int) => x + 1)
    spark.udf.register("specialize_times", (x: Long, y: Double) => x * y)
    spark.udf.register("specialize_positive", (x: Double) => x > 0)
    spark.udf.register("specialize_length", (s: String) => s.length)
    spark.udf.register("specialize_boxed", (x: Int) => Integer.valueOf(x))
    val plan = spark.sql("SELECT specialize_plus_one(CAST(id AS INT)), " +
      "specialize_times(id, id / 2.0D), specialize_positive(id - 1.0D), " +
      "specialize_length(CAST(id AS STRING)), specialize_boxed(CAST(id AS INT)), " +
      "specialize_plus_one(IF(id = 1, NULL, CAST(id AS INT))) FROM range(3)")
      .queryExecution.optimizedPlan
    val specialized = SpecializeScalaUDF(plan)
    assertEquals(4, count(specialized) { case _: SpecializedScalaUDF => })
    // A String argument and a boxed result have no specialized method.
    assertEquals(2, count(specialized) { case _: ScalaUDF => })
    assertEquals(rows(plan), rows(specialized))
  }
}
