package com.nortevik.sql.execution.metric

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.expressions.codegen.Block._
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.types.DataType

/**
 * Passes the value of `child` through unchanged and adds one to `metric` for every row it is
 * evaluated on. It is neither foldable nor deterministic, so the optimizer keeps one evaluation
 * per row.
 */
case class IncrementMetric(child: Expression, metric: SQLMetric) extends UnaryExpression {

  override def dataType: DataType = child.dataType

  override def nullable: Boolean = child.nullable

  override def foldable: Boolean = false

  override lazy val deterministic: Boolean = false

  override def prettyName: String = "increment_metric"

  override def eval(input: InternalRow): Any = {
    metric.add(1L)
    child.eval(input)
  }

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    val metricTerm = ctx.addReferenceObj("metric", metric)
    val eval = child.genCode(ctx)
    eval.copy(code = code"""
      $metricTerm.add(1L);
      ${eval.code}""")
  }

  override protected def withNewChildInternal(newChild: Expression): IncrementMetric =
    copy(child = newChild)
}
