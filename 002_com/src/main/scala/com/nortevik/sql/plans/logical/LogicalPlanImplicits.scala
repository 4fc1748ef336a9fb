package com.nortevik.sql.plans

import org.apache.spark.sql.Column
import org.apache.spark.sql.ColumnEdge._
import org.apache.spark.sql.TypedColumn
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.execution.aggregate.TypedAggregateExpression

package object logical {

  implicit class LogicalPlanImplicit(val logicalPlan: LogicalPlan) {

    /**
     * Select a list of columns. This is most commonly used to project new or modified columns
     * over the existing columns.
     */
    @scala.annotation.varargs
    def select(cols: Column*): LogicalPlan = {
      cols.foreach {
        // We need to special case this since the schema of TypedAggregateExpression is not
        // finalized, and therefore we cannot run our checks. The result type is never simple
        // which means we would always fail on this check otherwise.
        case tc: TypedColumn[_, _] =>
          // Walks the whole expression tree, so a typed aggregate nested inside another expression
          // is rejected too, not only one at the top.
          tc.expr.foreach {
            case tae: TypedAggregateExpression if !tae.inputDeserializer.isDefined =>
              throw QueryCompilationErrors.cannotPassTypedColumnInUntypedSelectError(tc.toString)
            case _ =>
          }
        case _ =>
      }
      // The output columns follow the order of cols.
      Project(cols.map(_.named), logicalPlan)
    }

    def where(condition: Column): LogicalPlan = Filter(condition.expr, logicalPlan)

    def withColumn(colName: String, col: Column): LogicalPlan = {
      // Appended after all existing outputs; an existing column with the same name is kept, not
      // replaced.
      Project(logicalPlan.output :+ col.as(colName).named, logicalPlan)
    }
  }

}
