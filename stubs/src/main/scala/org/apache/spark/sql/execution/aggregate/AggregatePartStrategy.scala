// Stand-in for the private Spark fork's planning of AggregatePart in its aggregation strategy.
// Stock Spark 3.4 plans only Aggregate; this strategy plans each part as the stock partial or
// final aggregate that AggUtils builds for an aggregate split in two. It is injected as a planner
// strategy by DatabricksSparkSession.
package org.apache.spark.sql.execution.aggregate

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.expressions.Alias
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, Final, Partial}
import org.apache.spark.sql.catalyst.plans.logical.{AggregatePart, LogicalPlan}
import org.apache.spark.sql.execution.SparkPlan

object AggregatePartStrategy extends Strategy {

  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case part: AggregatePart =>
      val aggregates = part.aggregateExpressions.flatMap(_.collect {
        case a: AggregateExpression => a
      })
      val groupingAttributes = part.groupingExpressions.map(_.toAttribute)
      if (part.isFinalAggregate) {
        // The buffers are the last columns of the child, as a partial part outputs them; the
        // final aggregate reads them by their place.
        val finalAggregates = aggregates.map(_.copy(mode = Final))
        val bufferCount =
          finalAggregates.map(_.aggregateFunction.inputAggBufferAttributes.length).sum
        AggUtilsEdge.createAggregate(
          requiredChildDistributionExpressions = Some(part.groupingExpressions.map {
            case a: Alias => a.child
            case e => e
          }),
          isStreaming = false,
          numShufflePartitions = None,
          groupingExpressions = part.groupingExpressions,
          aggregateExpressions = finalAggregates,
          aggregateAttributes = finalAggregates.map(_.resultAttribute),
          initialInputBufferOffset = part.child.output.length - bufferCount,
          // Aliased (with the same ids): the codegen of an aggregate with no keys binds its
          // results as named expressions, which a bound bare attribute is not.
          resultExpressions = groupingAttributes ++ finalAggregates.map { a =>
            Alias(a.resultAttribute, a.resultAttribute.name)(a.resultAttribute.exprId)
          },
          child = planLater(part.child),
          isFinalAggregate = true,
          limit = None) :: Nil
      } else {
        val partialAggregates = aggregates.map(_.copy(mode = Partial))
        AggUtilsEdge.createAggregate(
          requiredChildDistributionExpressions = None,
          isStreaming = false,
          numShufflePartitions = None,
          groupingExpressions = part.groupingExpressions,
          aggregateExpressions = partialAggregates,
          aggregateAttributes = partialAggregates.flatMap(_.aggregateFunction.aggBufferAttributes),
          initialInputBufferOffset = 0,
          resultExpressions = groupingAttributes ++
            partialAggregates.flatMap(_.aggregateFunction.inputAggBufferAttributes),
          child = planLater(part.child),
          isFinalAggregate = false,
          limit = None) :: Nil
      }
    case _ => Nil
  }
}
