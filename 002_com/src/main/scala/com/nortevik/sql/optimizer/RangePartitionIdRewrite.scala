package com.nortevik.sql.optimizer

import com.nortevik.sql.expressions.{PartitionerExpr, RangePartitionId}

import org.apache.spark.RangePartitioner
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Alias, Ascending, BoundReference, SortOrder}
import org.apache.spark.sql.catalyst.expressions.codegen.LazilyGeneratedOrdering
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project, UnaryNode}
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Replaces each [[RangePartitionId]] in an operator by what it computes: the values of its child
 * over the operator's input are sampled into a range partitioner of `numPartitions` ranges (a job
 * runs while the query is optimized), and the expression becomes a [[PartitionerExpr]] of that
 * partitioner.
 */
class RangePartitionIdRewrite(session: SparkSession) extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformUp {
    case node: UnaryNode if node.expressions.exists(_.exists(_.isInstanceOf[RangePartitionId])) =>
      node.transformExpressions {
        case RangePartitionId(child, numPartitions) =>
          val values = session.sessionState.executePlan(
            Project(Seq(Alias(child, "value")()), node.child)).toRdd
          implicit val ordering: Ordering[InternalRow] = new LazilyGeneratedOrdering(
            Seq(SortOrder(BoundReference(0, child.dataType, child.nullable), Ascending)))
          val partitioner =
            new RangePartitioner(numPartitions, values.map(row => (row.copy(), null)))
          PartitionerExpr(child, partitioner)
      }
  }
}
