// Stand-in for the private Spark fork, which opened DataSourceStrategy.normalizeExprs to the
// runtime; stock Spark 3.4 keeps it `protected[sql]`. Callers import
// `org.apache.spark.sql.execution.datasources.{DataSourceStrategyEdge => DataSourceStrategy}`.
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, ExpressionSet}

object DataSourceStrategyEdge {
  /** The expressions with their attribute names as the relation's `attributes` spell them. */
  def normalizeExprs(exprs: Seq[Expression], attributes: Seq[Attribute]): Seq[Expression] =
    DataSourceStrategy.normalizeExprs(exprs, attributes)

  /** The filters of `normalizedFilters` that only read `partitionColumns`. */
  def getPushedDownFilters(
      partitionColumns: Seq[Expression],
      normalizedFilters: Seq[Expression]): ExpressionSet =
    DataSourceStrategy.getPushedDownFilters(partitionColumns, normalizedFilters)
}
