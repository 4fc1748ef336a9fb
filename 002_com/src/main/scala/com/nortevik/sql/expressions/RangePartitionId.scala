package com.nortevik.sql.expressions

import org.apache.spark.Partitioner
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, UnaryExpression, Unevaluable}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{DataType, IntegerType}

/**
 * The id of the range, among `numPartitions` ranges of about equal numbers of rows, that the value
 * of `child` falls in. The ranges depend on the values of all rows, so the expression is not
 * evaluated itself: [[com.nortevik.sql.optimizer.RangePartitionIdRewrite]] samples the values and
 * replaces it with a [[PartitionerExpr]] over a range partitioner of them.
 */
case class RangePartitionId(child: Expression, numPartitions: Int)
  extends UnaryExpression with Unevaluable {

  override def dataType: DataType = IntegerType

  override def nullable: Boolean = false

  override protected def withNewChildInternal(newChild: Expression): RangePartitionId =
    copy(child = newChild)
}

/**
 * The partition that `partitioner` gives the value of `child`, its key being a row of that one
 * value.
 */
case class PartitionerExpr(child: Expression, partitioner: Partitioner)
  extends UnaryExpression with CodegenFallback {

  override def dataType: DataType = IntegerType

  override def nullable: Boolean = false

  override def eval(input: InternalRow): Any =
    partitioner.getPartition(InternalRow(child.eval(input)))

  override protected def withNewChildInternal(newChild: Expression): PartitionerExpr =
    copy(child = newChild)
}
