package com.nortevik.sqlgateway

import org.apache.spark.sql.AnalysisException

trait UserFacingEndpointNameProvider {

  /** Returns the user-facing endpoint name (i.e. warehouse or endpoint) based on the rename flag. */
  def getUserFacingEndpointName(renameEndpointToWarehouse: Boolean): String = {
    if (renameEndpointToWarehouse) "warehouse" else "endpoint"
  }

  /** Throws an exception when a command is not supported on Databricks SQL. */
  def notSupportedWithDbSqlError(operation: String, endpoint: String) = {
    // Always throws, so the result type is inferred as Nothing and the call can stand in any match
    // branch.
    throw new AnalysisException(
      errorClass = "NOT_SUPPORTED_WITH_DB_SQL",
      messageParameters = Map(
        "operation" -> operation,
        "endpoint" -> endpoint))
  }
}
