/*
 * Rejects LOAD DATA. Any LoadDataCommand node found while walking the plan with
 * foreachWithSubqueries, local or not, throws an AnalysisException through
 * notSupportedWithDbSqlError, with the endpoint label chosen by the constructor flag.
 */
package com.nortevik.sqlgateway

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Throws an exception for LOAD DATA operation.
 */
class SQLGatewayLoadDataCheck(renameEndpointToWarehouse: Boolean)
    extends (LogicalPlan => Unit) with UserFacingEndpointNameProvider {

  override def apply(plan: LogicalPlan): Unit = {
    plan.foreachWithSubqueries {
      // LOAD DATA [LOCAL] INPATH ...
      case c: LoadDataCommand =>
        notSupportedWithDbSqlError(
          "LOAD DATA",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      case _ =>
    }
  }
}
