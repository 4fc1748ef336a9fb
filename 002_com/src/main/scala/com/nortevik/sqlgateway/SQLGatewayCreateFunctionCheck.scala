/*
 * Rejects permanent function creation: any CreateFunctionCommand node met while walking the plan
 * with foreachWithSubqueries throws an AnalysisException through notSupportedWithDbSqlError, and
 * every other node passes.
 */
package com.nortevik.sqlgateway

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Throws an exception for CREATE FUNCTION operation.
 */
class SQLGatewayCreateFunctionCheck(renameEndpointToWarehouse: Boolean)
    extends (LogicalPlan => Unit) with UserFacingEndpointNameProvider {

  override def apply(plan: LogicalPlan): Unit = {
    plan.foreachWithSubqueries {
      // CREATE FUNCTION (permanent)
      case c: CreateFunctionCommand =>
        notSupportedWithDbSqlError(
          "CREATE FUNCTION",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // Nodes that match no case are ignored, so the walk continues.
      case _ =>
    }
  }
}
