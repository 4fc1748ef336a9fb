/*
 * Rejects global temporary views and leaves local temporary views untouched. It walks the plan
 * with foreachWithSubqueries and calls throwException when a CreateTempViewUsing has global set or
 * a CreateViewCommand has viewType GlobalTempView.
 */
package com.nortevik.sqlgateway

import org.apache.spark.sql.catalyst.analysis.GlobalTempView
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Throws an exception for GLOBAL TEMPORARY VIEW operations.
 */
class SQLGatewayGlobalTempViewCheck(renameEndpointToWarehouse: Boolean)
    extends (LogicalPlan => Unit) with UserFacingEndpointNameProvider {

  /**
   * Both cases share this helper, so they report the same "GLOBAL TEMPORARY VIEW" label.
   */
  private def throwException = {
    notSupportedWithDbSqlError(
      "GLOBAL TEMPORARY VIEW",
      getUserFacingEndpointName(renameEndpointToWarehouse))
  }

  override def apply(plan: LogicalPlan): Unit = {
    plan.foreachWithSubqueries {
      // CREATE TEMP VIEW ... USING
      case c: CreateTempViewUsing if c.global =>
        throwException
      // CREATE GLOBAL TEMP VIEW ...
      case c: CreateViewCommand if (c.viewType == GlobalTempView) =>
        throwException
      case _ =>
    }
  }
}
