/*
 * Plans a non-streaming union at the query root by pulling the rows of its local-relation inputs
 * into one driver-side sequence instead of scanning each separately.
 */
package com.nortevik.sql.execution

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, LogicalPlan, ReturnAnswer, Union}
import org.apache.spark.sql.execution.{LocalTableScanExec, SparkPlan, UnionExec}

/**
 * This rule optimizes local relations inside the query by evaluating them locally with driver.
 */
object OptimizeLocalUnion extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case ReturnAnswer(u: Union)
        if u.children.exists(_.isInstanceOf[LocalRelation]) &&
          !u.isStreaming =>
      val (local, other) = u.children.partition(_.isInstanceOf[LocalRelation])
      val localData = local.flatMap(_.asInstanceOf[LocalRelation].data)

      // Other inputs stay a planned-later union with local rows appended; with none left, one
      // local scan of u.output suffices.
      if (other.nonEmpty) {
        UnionWithLocalDataExec(UnionExec(other.map(planLater)), localData) :: Nil
      } else {
        LocalTableScanExec(u.output, localData) :: Nil
      }
    case _ => Nil
  }
}
