/*
 * Builds the AnalysisException values for streaming table operations that are rejected or
 * unsupported. Each method pairs an error class with message parameters and returns the exception,
 * so the caller must throw it. Operation names go through toSQLStmt and table names through
 * toSQLId so that messages quote them the same way. The exception is accessFromNoPECluster, which
 * passes its operation as given.
 */
package com.nortevik.sql

import java.util.Locale

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.expressions.Cast.{toSQLId, toSQLStmt}

object StreamingTableErrors {
  def streamingTableOperationNotAllowed(operation: String): Throwable = {
    new AnalysisException(errorClass = "STREAMING_TABLE_OPERATION_NOT_ALLOWED.UNSUPPORTED_OPERATION",
      messageParameters = Map("operation" -> toSQLStmt(operation)))
  }

  def streamingTableOperationNotSupported(operation: String): Throwable = {
    new AnalysisException(errorClass = "STREAMING_TABLE_OPERATION_NOT_SUPPORTED",
      messageParameters = Map("operation" -> toSQLStmt(operation)))
  }

  // Error for an operation that is not allowed on a non-streaming table.
  def streamingTableOperationNotAllowedNonST(
      operation: String,
      table: Seq[String]): Throwable = {
    // The table arrives as name parts, which toSQLId renders as one quoted multi-part identifier.
    new AnalysisException(
      errorClass = "STREAMING_TABLE_OPERATION_NOT_ALLOWED.NON_STREAMING_TABLE",
      messageParameters = Map(
        "operation" -> toSQLStmt(operation),
        "tableName" -> toSQLId(table)))
  }

  def streamingTableOperationNotAllowedDlt(operation: String): Throwable = {
    // The error class is built from the operation: "drop" yields
    // STREAMING_TABLE_OPERATION_NOT_ALLOWED.DROP_DELTA_LIVE_TABLE. Locale.ROOT keeps the
    // upper-casing the same whatever the JVM's default locale is.
    new AnalysisException(
      errorClass = s"STREAMING_TABLE_OPERATION_NOT_ALLOWED.${operation.toUpperCase(Locale.ROOT)}" +
        s"_DELTA_LIVE_TABLE",
      messageParameters = Map("operation" -> toSQLStmt(operation)))
  }

  def writeIntoApplyChangesTableNotAllowed(operation: String, tableName: String): Throwable = {
    // Unlike the others here, tableName is a single string passed straight to toSQLId.
    new AnalysisException(errorClass = "STREAMING_TABLE_OPERATION_NOT_ALLOWED.WRITE_INTO_APPLY_CHANGES_STREAMING_TABLE",
      Map("operation" -> toSQLStmt(operation), "tableName" -> toSQLId(tableName)))
  }

  def streamingTableOperationInternalError(operation: String): Throwable = {
    new AnalysisException(
      "STREAMING_TABLE_OPERATION_INTERNAL_ERROR",
      Map("operation" -> toSQLStmt(operation)))
  }

  def streamingTableNotSupported(): Throwable = {
    // This error class takes no parameters, so an empty map is passed.
    new AnalysisException("STREAMING_TABLE_NOT_SUPPORTED", Map.empty[String, String])
  }

  def createStreamingTableInHMS(): Throwable = {
    // The operation is always CREATE here, so callers pass nothing.
    new AnalysisException("STREAMING_TABLE_OPERATION_NOT_ALLOWED.CREATE_TABLE_IN_HIVE_METASTORE",
      Map("operation" -> toSQLStmt("CREATE")))
  }

  def accessFromNoPECluster(operation: String, tableName: String): Throwable = {
    // The operation goes into the message exactly as the caller wrote it, with no toSQLStmt
    // formatting.
    new AnalysisException("STREAMING_TABLE_OPERATION_NOT_ALLOWED.REQUIRES_SHARED_COMPUTE",
      Map("operation" -> operation,
        "tableName" -> toSQLId(tableName)))
  }

  def streamingTableQueryInvalid(tableName: String): Throwable = {
    new AnalysisException("STREAMING_TABLE_QUERY_INVALID",
      Map("tableName" -> toSQLId(tableName)))
  }

  def queryStreamingTableFromClassicDBSQL(tableName: String): Throwable = {
    new AnalysisException("QUERY_STREAMING_TABLE_FROM_CLASSIC_SQL_WAREHOUSE",
      Map("tableName" -> toSQLId(tableName)))
  }

  def unknownFeatures(operation: String, tableName: String): Throwable = {
    new AnalysisException("STREAMING_TABLE_OPERATION_NOT_ALLOWED.UNKNOWN_FEATURES",
      Map("operation" -> toSQLStmt(operation), "tableName" -> toSQLId(tableName)))
  }

  def applyChangesTableOperationNotAllowed(operation: String): Throwable = {
    new AnalysisException("STREAMING_TABLE_OPERATION_NOT_ALLOWED.APPLY_CHANGES_STREAMING_TABLE",
      Map("operation" -> toSQLStmt(operation)))
  }
}
