package com.nortevik.sql.execution.window

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, CurrentRow, DenseRank, NamedExpression, Rank, RowFrame, RowNumber, SpecifiedWindowFrame, UnboundedPreceding, WindowExpression, WindowSpecDefinition}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Window}
import org.apache.spark.sql.catalyst.plans.logical.WindowEdge.WindowEdgeOps
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.internal.SQLConf

/**
 * Plans a window whose functions are all running functions as a [[RunningWindowFunctionExec]],
 * when running window functions are enabled.
 */
class RunningWindowFunction(conf: SQLConf) extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case w @ Window(_, partitionSpec, orderSpec, child)
        if conf.getConf(DatabricksSQLConf.CODEGEN_RUNNING_WINDOW_FUNCTIONS) &&
          w.projectList.forall(RunningWindowFunction.canUseRunningExec) =>
      RunningWindowFunctionExec(
        w.projectList, partitionSpec, orderSpec, localPartial = false, planLater(child)) :: Nil
    case _ => Nil
  }
}

object RunningWindowFunction {
  /**
   * Whether an entry of a window's project list can be evaluated by [[RunningWindowFunctionExec]]:
   * a passed-through attribute, rank, dense_rank, row_number, or an aggregate over the rows from
   * the start of the window partition to the current row.
   */
  def canUseRunningExec(e: NamedExpression): Boolean = e match {
    case _: Attribute => true
    case Alias(WindowExpression(_: Rank | _: DenseRank | _: RowNumber, _), _) => true
    case Alias(WindowExpression(_: AggregateExpression,
        WindowSpecDefinition(_, _, SpecifiedWindowFrame(RowFrame, UnboundedPreceding, CurrentRow))),
        _) => true
    case _ => false
  }
}
