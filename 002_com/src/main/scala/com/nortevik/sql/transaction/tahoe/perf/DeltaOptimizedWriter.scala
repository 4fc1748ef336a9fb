package com.nortevik.sql.transaction.tahoe.perf

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.execution.{SparkPlan, SparkStrategy}
import org.apache.spark.sql.execution.exchange.{DELTA_OPTIMIZED_WRITE, ShuffleExchangeExec}

/**
 * The rows of a write's query `child` as an optimized write gives them to the writer: shuffled by
 * `partitionExpressions` (the table's partition columns) into fewer, larger files.
 */
case class DeltaOptimizedWriter(partitionExpressions: Seq[Expression], child: LogicalPlan)
  extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: LogicalPlan): DeltaOptimizedWriter =
    copy(child = newChild)
}

/**
 * Plans [[DeltaOptimizedWriter]] as an optimized write shuffle whose number of partitions is left
 * unplanned: [[PlanDeltaOptimizedWriteRepartition]] sets it once the shuffle's child has run.
 */
object DeltaOptimizedWriterStrategy extends SparkStrategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case DeltaOptimizedWriter(partitionExpressions, child) =>
      val partitioning = HashPartitioning(
        partitionExpressions, UnplannedDeltaOptimizedWriteRepartition.NUM_PARTITIONS)
      ShuffleExchangeExec(partitioning, planLater(child), DELTA_OPTIMIZED_WRITE) :: Nil
    case _ => Nil
  }
}
