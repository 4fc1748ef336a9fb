package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.serialization.marshalling.MarshallingContext

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.physical._
import org.apache.spark.sql.catalyst.plans.physical.PartitioningEdge._
import org.apache.spark.sql.catalyst.util.truncatedString
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.streaming.StatefulOperatorPartitioning

/**
 * Common behaviour of Photon aggregate operators.
 */
trait PhotonAgg { this: UnaryExecNode =>
  /**
   * Optional limit on the aggregate, passed on to the aggregate node proto.
   */
  val limit: Option[Int] = None

  /**
   * Expressions for grouping keys.
   */
  val groupingExpressions: Seq[NamedExpression]

  /**
   * Aggregate functions.
   */
  val aggregateExpressions: Seq[AggregateExpression]
  /**
   * Attributes for the result of the aggregate buffers.
   * e.g. For AVG(x), there should be a sum attribute and a count attribute.
   */
  val aggregateAttributes: Seq[Attribute]

  /**
   * The resulting expressions of the aggregation (e.g. AVG -> DIV(sum, count)).
   */
  val resultExpressions: Seq[NamedExpression]

  /**
   * Whether this is a final aggregate.
   */
  val isFinalAggregate: Boolean
  /**
   * Optional expressions used to construct the child's required distribution. If None, the
   * required distribution should be an UnspecifiedDistribution. If empty, AllTuples.
   */
  val requiredChildDistributionExpressions: Option[Seq[Expression]]
  /**
   * Whether this agg is streaming or not.
   */
  val isStreaming: Boolean
  /**
   * Number of shuffle partitions used to build the required child distribution of a
   * streaming aggregate.
   */
  val numShufflePartitions: Option[Int]

  override def output: Seq[Attribute] = resultExpressions.map(_.toAttribute)

  override def outputPartitioning: Partitioning = {
    // Only a final aggregate remaps the child's partitioning through the result aliases.
    if (isFinalAggregate && propagateThroughAlias) {
      child.outputPartitioning.project(resultExpressions)
    } else {
      child.outputPartitioning
    }
  }

  override def requiredChildDistribution: List[Distribution] = {
    requiredChildDistributionExpressions match {
      // This case must come before the general Some case: an empty key list means all rows must
      // meet in one partition.
      case Some(exprs) if exprs.isEmpty => AllTuples :: Nil
      case Some(exprs) =>
        if (isStreaming) {
          val parts = numShufflePartitions match {
            case Some(numParts) => numParts
            case None =>
              // A streaming aggregate cannot build its distribution without a known partition
              // count.
              throw new IllegalStateException(
                "Expected to set the number of partitions before constructing required child " +
                "distribution!")
          }
          // Ties the distribution to the given partition count, which a stateful streaming
          // operator depends on.
          StatefulOperatorPartitioning.getCompatibleDistribution(
            exprs, parts, conf) :: Nil
        } else {
          ClusteredDistribution(exprs) :: Nil
        }
      case None => UnspecifiedDistribution :: Nil
    }
  }

  /**
   * Builds the aggregate node proto from the marshalled expressions, setting the limit if any.
   *
   * @param protoGroupingExprs Grouping expressions.
   * @param protoAggregateExprs Aggregate expressions.
   * @param protoUnpackExprs Unpack expressions.
   * @param protoSpillingAggregateExprs Aggregate expressions used when spilling.
   * @param protoPackExprs Pack expressions.
   * @param protoResultExprs Result expressions.
   */
  protected def aggNodeProto(
      ctx: MarshallingContext,
      protoGroupingExprs: Seq[Expr],
      protoAggregateExprs: Seq[Expr],
      protoUnpackExprs: Seq[Expr],
      protoSpillingAggregateExprs: Seq[Expr],
      protoPackExprs: Seq[Expr],
      protoResultExprs: Seq[Expr]): ExecNode.AggNode = {

    val aggExprs = PhotonAgg.aggExprsProto(
      ctx, protoGroupingExprs, protoAggregateExprs, protoUnpackExprs,
      protoSpillingAggregateExprs, protoPackExprs, protoResultExprs)
    val builder = ExecNode.AggNode.newBuilder()
      .setExprs(aggExprs)
      .setIsFinal(isFinalAggregate)
    // Used only for its side effect; with None the limit field is left unset.
    limit.map(builder.setLimit(_))
    builder.build()
  }

  /**
   * Child output, aggregate buffer attributes and aggregate attributes together.
   */
  override lazy val allAttributes: AttributeSeq = AttributeSeq(
    child.output ++ aggregateBufferAttributes ++ aggregateAttributes)

  override def verboseString(maxFields: Int): String = toString(verbose = true, maxFields)
  override def simpleString(maxFields: Int): String = toString(verbose = false, maxFields)

  private def toString(verbose: Boolean, maxFields: Int): String = {
    val keyString = truncatedString(groupingExpressions, "[", ", ", "]", maxFields)
    val functionString = truncatedString(aggregateExpressions, "[", ", ", "]", maxFields)
    val outputString = truncatedString(output, "[", ", ", "]", maxFields)
    if (verbose) {
      // The limit prints as an Option, e.g. "limit=Some(10)" or "limit=None".
      s"$nodeName(limit=$limit, keys=$keyString, functions=$functionString, output=$outputString)"
    } else {
      s"$nodeName(keys=$keyString, functions=$functionString)"
    }
  }

  /**
   * Read once when the node is built, so later conf changes do not alter this node's reported
   * partitioning.
   */
  private val propagateThroughAlias = conf.getConf(
    DatabricksSQLConf.Optimizer.PROPAGATE_PHYSICAL_TRAITS_THROUGH_ALIAS_FOR_AGGREGATE)

  /**
   * Aggregation buffer attributes of all aggregate functions.
   */
  protected val aggregateBufferAttributes: Seq[AttributeReference] =
    // Held as a plain val; allAttributes is lazy so it reads this only after it is set.
    aggregateExpressions.flatMap(_.aggregateFunction.aggBufferAttributes)
}

object PhotonAgg {
  def aggExprsProto(
      ctx: MarshallingContext,
      protoGroupingExprs: Seq[Expr],
      protoAggregateExprs: Seq[Expr],
      protoUnpackExprs: Seq[Expr],
      protoSpillingAggregateExprs: Seq[Expr],
      protoPackExprs: Seq[Expr],
      protoResultExprs: Seq[Expr]): ExecNode.AggExprs = {
    val builder = ExecNode.AggExprs.newBuilder()
    // Each list is appended in the order given, so positions in the proto follow the input
    // sequences.
    protoGroupingExprs.foreach(builder.addGroupingExprs(_))
    protoAggregateExprs.foreach(builder.addAggregateExprs(_))
    protoUnpackExprs.foreach(builder.addUnpackExprs(_))
    protoSpillingAggregateExprs.foreach(builder.addSpillingAggregateExprs(_))
    protoPackExprs.foreach(builder.addPackExprs(_))
    protoResultExprs.foreach(builder.addResultExprs(_))

    builder.build()
  }
}
