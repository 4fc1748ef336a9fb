package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet, Expression,
  NamedExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression

/**
 * One part of an aggregate that is split in two: a partial part, which groups its child's rows
 * on the grouping expressions and outputs the aggregation buffers, and a final part, which merges
 * those buffers into the aggregate results. A partial part may be pushed below other operators
 * while its final part stays in place.
 *
 * @param groupingExpressions the grouping keys, which are also the first output columns
 * @param aggregateExpressions the aggregate functions computed by the part
 * @param isFinalAggregate true for the final part, false for a partial part
 */
case class AggregatePart(
    groupingExpressions: Seq[NamedExpression],
    aggregateExpressions: Seq[Expression],
    isFinalAggregate: Boolean,
    child: LogicalPlan) extends UnaryNode {

  private def aggregates: Seq[AggregateExpression] = aggregateExpressions.flatMap(_.collect {
    case a: AggregateExpression => a
  })

  override def output: Seq[Attribute] = {
    val aggregateOutput = if (isFinalAggregate) {
      aggregates.map(_.resultAttribute)
    } else {
      aggregates.flatMap(_.aggregateFunction.inputAggBufferAttributes)
    }
    groupingExpressions.map(_.toAttribute) ++ aggregateOutput
  }

  // A final part merges the buffers that are the last columns of its child, found by their
  // place rather than by their ids, so it reads every column of its child.
  override lazy val references: AttributeSet =
    if (isFinalAggregate) child.outputSet else AttributeSet(expressions) -- producedAttributes

  override protected def withNewChildInternal(newChild: LogicalPlan): AggregatePart =
    copy(child = newChild)
}
