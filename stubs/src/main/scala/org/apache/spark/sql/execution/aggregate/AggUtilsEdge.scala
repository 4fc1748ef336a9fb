// Stand-in for the private Spark fork's AggUtils.createAggregate, which callers outside Spark reach
// and which also takes the number of shuffle partitions, whether the aggregate is final and a row
// limit. Stock Spark 3.4 keeps createAggregate private. Stock aggregates carry neither a final flag
// nor a limit (their finality follows from the modes of their aggregate expressions, see
// BaseAggregateExecEdge, and no stock aggregate is limited), so both are left out of the operator
// built here. Callers import `org.apache.spark.sql.execution.aggregate.{AggUtilsEdge => AggUtils}`.
package org.apache.spark.sql.execution.aggregate

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, NamedExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.util.Utils

object AggUtilsEdge {

  /**
   * A hash aggregate when the aggregation buffers allow it, else an object hash aggregate when
   * enabled and supported, else a sort aggregate, as stock AggUtils.createAggregate chooses.
   */
  def createAggregate(
      requiredChildDistributionExpressions: Option[Seq[Expression]],
      isStreaming: Boolean,
      numShufflePartitions: Option[Int],
      groupingExpressions: Seq[NamedExpression],
      aggregateExpressions: Seq[AggregateExpression],
      aggregateAttributes: Seq[Attribute],
      initialInputBufferOffset: Int,
      resultExpressions: Seq[NamedExpression],
      child: SparkPlan,
      isFinalAggregate: Boolean,
      limit: Option[Int]): SparkPlan = {
    val useHash = Aggregate.supportsHashAggregate(
      aggregateExpressions.flatMap(_.aggregateFunction.aggBufferAttributes))
    val forceSortAggregate = Utils.isTesting &&
      child.conf.getConfString("spark.sql.test.forceApplySortAggregate", "false") == "true"
    if (useHash && !forceSortAggregate) {
      HashAggregateExec(
        requiredChildDistributionExpressions, isStreaming, numShufflePartitions,
        groupingExpressions, aggregateExpressions, aggregateAttributes, initialInputBufferOffset,
        resultExpressions, child)
    } else if (child.conf.useObjectHashAggregation &&
        Aggregate.supportsObjectHashAggregate(aggregateExpressions) && !forceSortAggregate) {
      ObjectHashAggregateExec(
        requiredChildDistributionExpressions, isStreaming, numShufflePartitions,
        groupingExpressions, aggregateExpressions, aggregateAttributes, initialInputBufferOffset,
        resultExpressions, child)
    } else {
      SortAggregateExec(
        requiredChildDistributionExpressions, isStreaming, numShufflePartitions,
        groupingExpressions, aggregateExpressions, aggregateAttributes, initialInputBufferOffset,
        resultExpressions, child)
    }
  }
}
