/*
 * Wraps Catalyst expressions as Spark Columns: one unwraps a user-defined type, the other builds
 * an approximate frequent-items aggregate, and the two-argument form delegates to the
 * three-argument one.
 */
package com.nortevik.sql

import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.aggregate.ApproximateFrequentItems

object DatabricksFunctions {

  private def withExpr(expr: Expression): Column = new Column(expr)

  @Py4JWhitelist
  def unwrap_udt(column: Column): Column = withExpr {
    org.apache.spark.sql.catalyst.expressions.UnwrapUDT(column.expr)
  }

  @Py4JWhitelist
  def approx_top_k(e: Column, k: Column, maxItemsTracked: Column): Column = withExpr {
    ApproximateFrequentItems(e.expr, k.expr, maxItemsTracked.expr).toAggregateExpression()
  }

  @Py4JWhitelist
  def approx_top_k(e: Column, k: Column): Column = {
    // When only e and k are given, maxItemsTracked defaults to the literal 10000.
    approx_top_k(e, k, org.apache.spark.sql.functions.lit(10000))
  }
}
