package com.nortevik.sql.execution.window

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Alias, Ascending, Attribute, AttributeSet, BindReferences, BoundReference, Expression, JoinedRow, MutableProjection, NamedExpression, SortOrder, SpecificInternalRow, UnsafeProjection, UnsafeRow, WindowExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.plans.physical.{AllTuples, ClusteredDistribution, Distribution, Partitioning, UnspecifiedDistribution}
import org.apache.spark.sql.execution.{CodegenSupport, SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.window.{AggregateProcessorEdge => AggregateProcessor}

/**
 * Evaluates running window functions (rank, dense_rank, row_number, and aggregates over the rows
 * from the start of the window partition to the current row) in one pass over input sorted by
 * the partition and order specification, row by row, so it takes part in whole-stage code
 * generation.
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
    child: SparkPlan) extends UnaryExecNode with CodegenSupport {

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

  private def newProcessor(): RunningWindowFunctionProcessor =
    new RunningWindowFunctionProcessor(windowExpressionList, partitionSpec, child.output)

  override protected def doExecute(): RDD[InternalRow] = {
    child.execute().mapPartitions { rows =>
      val processor = newProcessor()
      rows.map(processor.process)
    }
  }

  override def inputRDDs(): Seq[RDD[InternalRow]] =
    child.asInstanceOf[CodegenSupport].inputRDDs()

  override protected def doProduce(ctx: CodegenContext): String =
    child.asInstanceOf[CodegenSupport].produce(ctx, this)

  // The whole input row is handed to the processor, so no column is evaluated ahead of it.
  override def usedInputs: AttributeSet = AttributeSet(Seq.empty)

  override def doConsume(ctx: CodegenContext, input: Seq[ExprCode], row: ExprCode): String = {
    val processor = ctx.addReferenceObj(
      "runningWindow", newProcessor(), classOf[RunningWindowFunctionProcessor].getName)
    val result = ctx.freshName("runningWindowResult")
    ctx.INPUT_ROW = result
    ctx.currentVars = null
    val resultVars = output.zipWithIndex.map { case (attr, i) =>
      BoundReference(i, attr.dataType, attr.nullable).genCode(ctx)
    }
    s"""
       |${row.code}
       |InternalRow $result = $processor.process(${row.value});
       |${consume(ctx, resultVars)}
     """.stripMargin
  }

  override protected def withNewChildInternal(newChild: SparkPlan): RunningWindowFunctionExec =
    copy(child = newChild)
}

/**
 * Evaluates the running window functions of one task's rows, in order. Each row gives the output
 * row: the passed-through columns and the function values over the rows of its window partition
 * seen so far.
 */
class RunningWindowFunctionProcessor(
    windowExpressionList: Seq[NamedExpression],
    partitionSpec: Seq[Expression],
    inputAttributes: Seq[Attribute]) extends Serializable {

  private val windowExpressions: Seq[WindowExpression] = windowExpressionList.collect {
    case Alias(w: WindowExpression, _) => w
  }

  @transient private lazy val state = new State

  private class State {
    private val functions: Array[Expression] = windowExpressions.map(_.windowFunction match {
      case a: AggregateExpression => a.aggregateFunction
      case f => f
    }).toArray

    private val aggregates = AggregateProcessor(
      functions, 0, inputAttributes, (exprs, attrs) => MutableProjection.create(exprs, attrs))

    private val values = new SpecificInternalRow(functions.map(_.dataType))

    private val partitionKey = UnsafeProjection.create(partitionSpec, inputAttributes)

    private var currentPartition: UnsafeRow = _

    private val joined = new JoinedRow

    private val resultProjection = {
      var windowOrdinal = inputAttributes.length - 1
      val bound = windowExpressionList.map {
        case Alias(w: WindowExpression, _) =>
          windowOrdinal += 1
          BoundReference(windowOrdinal, w.dataType, w.nullable)
        case e => BindReferences.bindReference(e: Expression, inputAttributes)
      }
      UnsafeProjection.create(bound)
    }

    def process(row: InternalRow): InternalRow = {
      val key = partitionKey(row)
      if (currentPartition == null || key != currentPartition) {
        currentPartition = key.copy()
        aggregates.initialize(0)
      }
      aggregates.update(row)
      aggregates.evaluate(values)
      resultProjection(joined(row, values))
    }
  }

  /** The output row of the next input row; the returned row is reused by the next call. */
  def process(row: InternalRow): InternalRow = state.process(row)
}
