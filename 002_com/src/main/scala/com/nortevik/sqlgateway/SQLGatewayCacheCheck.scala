/*
 * Rejects cache-management commands. The plan is walked with foreachWithSubqueries, and the first
 * CacheTable, UncacheTable or ClearCacheCommand node makes notSupportedWithDbSqlError throw an
 * AnalysisException that names the operation and the endpoint label, which ends the walk.
 */
package com.nortevik.sqlgateway

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Throws an exception for CACHE/UNCACHE TABLE(S) and CLEAR CACHE operations.
 */
class SQLGatewayCacheCheck(renameEndpointToWarehouse: Boolean)
    extends (LogicalPlan => Unit) with UserFacingEndpointNameProvider {

  override def apply(plan: LogicalPlan): Unit = {
    plan.foreachWithSubqueries {
      // CACHE TABLE
      case _: CacheTable =>
        notSupportedWithDbSqlError(
          "CACHE TABLE",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // UNCACHE TABLE
      case _: UncacheTable =>
        notSupportedWithDbSqlError(
          "UNCACHE TABLE",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // CLEAR CACHE
      case ClearCacheCommand =>
        notSupportedWithDbSqlError(
          "CLEAR CACHE",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      case _ =>
    }
  }
}
