package com.nortevik.sql.execution.window

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Ascending, Attribute, Expression, NamedExpression, SortOrder, UnsafeProjection}
import org.apache.spark.sql.catalyst.plans.physical.{AllTuples, ClusteredDistribution, Distribution, Partitioning, UnspecifiedDistribution}
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.window.WindowExec

/**
 * Evaluates running window functions (rank-like functions and aggregates over the frame from the
 * start of the window partition to the current row) over input sorted by the partition and
 * order specification.
 *
 * @param windowExpressionList the output: attributes of the child passed through and aliased
 *                             window expressions
 * @param localPartial when true, each task evaluates the functions over the rows it holds, with no
 *                     clustering of the window partitions: the result is a partial (local) one,
 *                     e.g. a local rank that is never above the global rank
 */
case class RunningWindowFunctionExec(
    windowExpressionList: Seq[NamedExpression],
    partitionSpec: Seq[Expression],
    orderSpec: Seq[SortOrder],
    localPartial: Boolean,
    child: SparkPlan) extends UnaryExecNode {

  /** Whether this evaluates the functions locally in each task. */
  def isLocal: Boolean = localPartial

  override def output: Seq[Attribute] = windowExpressionList.map(_.toAttribute)

  override def requiredChildDistribution: Seq[Distribution] = {
    if (localPartial) {
      UnspecifiedDistribution :: Nil
    } else if (partitionSpec.isEmpty) {
      AllTuples :: Nil
    } else {
      ClusteredDistribution(partitionSpec) :: Nil
    }
  }

  override def requiredChildOrdering: Seq[Seq[SortOrder]] =
    Seq(partitionSpec.map(SortOrder(_, Ascending)) ++ orderSpec)

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override protected def doExecute(): RDD[InternalRow] = {
    // The window functions are evaluated by the window operator, which appends their results to
    // the child's columns; the projection then gives the columns in the order of the list.
    val windowExpressions = windowExpressionList.filterNot(_.isInstanceOf[Attribute])
    val window = WindowExec(windowExpressions, partitionSpec, orderSpec, child)
    val windowOutput = window.output
    window.execute().mapPartitionsWithIndex { (index, rows) =>
      val projection = UnsafeProjection.create(output, windowOutput)
      projection.initialize(index)
      rows.map(projection)
    }
  }

  override protected def withNewChildInternal(newChild: SparkPlan): RunningWindowFunctionExec =
    copy(child = newChild)
}
