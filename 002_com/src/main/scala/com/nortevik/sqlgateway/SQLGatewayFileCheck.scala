/*
 * Rejects commands that add or list jars, files and archives. It walks the plan with
 * foreachWithSubqueries and throws an AnalysisException through notSupportedWithDbSqlError on the
 * first AddJarsCommand, ListJarsCommand, AddFilesCommand, AddArchivesCommand or ListFilesCommand
 * node. The operation label uses a plural form such as "ADD JAR(S)", and the constructor flag
 * chooses "warehouse" or "endpoint" as the label.
 */
package com.nortevik.sqlgateway

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Throws exceptions for commands related to files or JARs.
 */
class SQLGatewayFileCheck(renameEndpointToWarehouse: Boolean)
    extends (LogicalPlan => Unit) with UserFacingEndpointNameProvider {

  override def apply(plan: LogicalPlan): Unit = {
    plan.foreachWithSubqueries {
      // ADD JAR
      case c: AddJarsCommand =>
        notSupportedWithDbSqlError(
          "ADD JAR(S)",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // LIST JAR
      case c: ListJarsCommand =>
        notSupportedWithDbSqlError(
          "LIST JAR(S)",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // ADD FILE
      case c: AddFilesCommand =>
        notSupportedWithDbSqlError(
          "ADD FILE(S)",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // ADD ARCHIVE
      case c: AddArchivesCommand =>
        notSupportedWithDbSqlError(
          "ADD ARCHIVE(S)",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // LIST FILE
      case c: ListFilesCommand =>
        notSupportedWithDbSqlError(
          "LIST FILE(S)",
          getUserFacingEndpointName(renameEndpointToWarehouse))

      // Any other node is left alone, so plans without these commands pass.
      case _ =>
    }
  }
}
