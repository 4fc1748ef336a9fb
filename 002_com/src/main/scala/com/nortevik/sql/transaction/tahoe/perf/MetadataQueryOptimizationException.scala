/*
 * Signals, as an AnalysisException, that a query cannot be optimized, keeping its grouping and
 * aggregate expressions, any offending expression and any caught Throwable; toBlob renders each
 * expression in canonicalized string form.
 */
package com.nortevik.sql.transaction.tahoe.perf

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.expressions.Expression

/**
 * When absent, offendingExpression and uncaughtException still appear in toBlob's map, with the
 * value None.
 */
private case class MetadataQueryOptimizationException(
    groupingExpressions: Seq[Expression],
    aggExpressions: Seq[Expression],
    offendingExpression: Option[Expression],
    uncaughtException: Option[Throwable] = None)
  extends AnalysisException("Cannot optimize query") {
  /** Return a minimal description of the metadata query */
  def toBlob: Map[String, Any] = Map(
    "groupingExpressions" -> groupingExpressions.map(_.canonicalized.toString),
    "aggExpressions" -> aggExpressions.map(_.canonicalized.toString),
    "offendingExpression" -> offendingExpression.map(_.canonicalized.toString),
    "uncaughtException" -> uncaughtException.map(_.getMessage))
}
