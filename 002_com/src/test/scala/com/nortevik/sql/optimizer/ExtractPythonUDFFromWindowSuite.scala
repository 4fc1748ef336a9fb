/*
 * Wraps a rank window function in a Python UDF inside a Window over four rows, runs the session's
 * optimizer, and checks that the topmost Window left holds only an aliased window expression named
 * with a "w_" prefix, while the plan still outputs a, b and r in that order.
 */
package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.execution.safespark.SessionIsolatedUDFSuite.pythonUDF

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.expressions.{Alias, Ascending, CurrentRow, Rank,
  RowFrame, SortOrder, SpecifiedWindowFrame, UnboundedPreceding, WindowExpression,
  WindowSpecDefinition}
import org.apache.spark.sql.catalyst.plans.logical.Window

/**
 * The program's optimizer evaluates a Python UDF over a window function of a Window above it:
 * the Window computes the window function alone.
 */
class ExtractPythonUDFFromWindowSuite {

  @Test
  def aPythonUDFOverAWindowFunctionIsEvaluatedAboveTheWindow(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    try {
      val rows = spark.range(4).selectExpr("CAST(id AS INT) AS a", "CAST(id % 2 AS INT) AS b")
        .queryExecution.analyzed
      // The projection yields exactly the two columns a and b; any other count would throw a
      // MatchError here.
      val Seq(a, b) = rows.output
      val order = Seq(SortOrder(b, Ascending))
      val frame = SpecifiedWindowFrame(RowFrame, UnboundedPreceding, CurrentRow)
      val rank = WindowExpression(Rank(Seq(b)), WindowSpecDefinition(Seq(a), order, frame))
      // The Window partitions by a and orders by b, matching the spec inside rank.
      val plan = Window(Seq(Alias(pythonUDF(rank), "r")()), Seq(a), order, rows)

      val optimized = spark.sessionState.optimizer.execute(plan)
      // collectFirst walks top-down, so this is the topmost Window; get throws if none remains.
      val window = optimized.collectFirst { case w: Window => w }.get
      assertTrue(window.windowExpressions match {
        case Seq(Alias(_: WindowExpression, name)) => name.startsWith("w_")
        case _ => false
      }, window.toString)
      assertEquals(Seq("a", "b", "r"), optimized.output.map(_.name))
    } finally {
      spark.stop()
    }
  }
}
