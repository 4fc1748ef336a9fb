package com.nortevik.sql.execution

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.storage.StorageLevel

/**
 * Plans a [[Materialize]] node as a [[MaterializeExec]] over its planned child.
 */
object MaterializeStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case Materialize(child) => MaterializeExec(planLater(child)) :: Nil
    case _ => Nil
  }
}

/**
 * Computes its child's rows once and keeps them (in memory, spilling to disk), so every later
 * execution of this node reads the kept rows instead of running the child again.
 */
case class MaterializeExec(child: SparkPlan) extends UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  // Rows are copied before they are kept, as the child may reuse one row object.
  @transient private lazy val materialized: RDD[InternalRow] =
    child.execute().map(_.copy()).persist(StorageLevel.MEMORY_AND_DISK)

  override protected def doExecute(): RDD[InternalRow] = materialized

  override protected def withNewChildInternal(newChild: SparkPlan): MaterializeExec =
    copy(child = newChild)
}
