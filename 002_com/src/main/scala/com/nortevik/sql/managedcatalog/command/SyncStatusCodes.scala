/*
 * Defines the status strings reported in the status_code column and the String.format templates
 * for their messages. UNEXPECTED_ERROR, PERMISSION_DENIED and UNKNOWN have no template, so
 * getMessage fails its require for them, and callers supply their own message.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.DatabricksSQLConf

object SyncStatusCodes {
  val SUCCESS = "SUCCESS"
  val DRY_RUN_SUCCESS = "DRY_RUN_SUCCESS"
  val TEMP_TABLE_NOT_SUPPORTED = "TEMP_TABLE_NOT_SUPPORTED"
  val VIEWS_NOT_SUPPORTED = "VIEWS_NOT_SUPPORTED"
  /**
   * The reported value is "TIMEOUT", not the constant's name.
   */
  val SYNC_TASK_TIMED_OUT = "TIMEOUT"
  /**
   * Rows carry "UNEXPECTED_ERROR", not the constant's name.
   */
  val SYNC_TASK_UNHANDLED_ERROR = "UNEXPECTED_ERROR"
  val TABLE_ALREADY_EXISTS = "TABLE_ALREADY_EXISTS"
  val MULTIPLE_TARGET_TABLE = "MULTIPLE_TARGET_TABLE"
  val INVALID_DEST_TABLE_NAME = "INVALID_DESTINATION_TABLE_NAME"
  val PERMISSION_DENIED = "PERMISSION_DENIED"
  val UNKNOWN = "UNKNOWN"

  // placeholders are from String#format
  val statusCodeMsgTemplate = Map[String, String](
    SUCCESS -> "Table %s synced.",
    DRY_RUN_SUCCESS -> "Table %s can be synced to Unity Catalog.",
    TEMP_TABLE_NOT_SUPPORTED -> "Temporary tables/views are not supported.",
    VIEWS_NOT_SUPPORTED -> "Views are not supported.",
    SYNC_TASK_TIMED_OUT ->
      s"""Sync task timed out. Try increasing
         |${DatabricksSQLConf.UNITY_CATALOG_SYNC_COMMAND_TASK_TIMEOUT_S.key} value""".stripMargin
        .replaceAll("\n", " "),
    MULTIPLE_TARGET_TABLE ->
      (s"A different synced table %s already exists. " +
        "Only one target table is allowed per source table"),
    INVALID_DEST_TABLE_NAME ->
      ("Invalid destination table name '%s' in source table property `upgraded_to`, " +
        "please fix or remove this property."),
    TABLE_ALREADY_EXISTS -> ("A destination table '%s' already exists with a different " +
      "storage location")
  )

  def getMessage(
      statusCode: String,
      params: Array[String] = Array()): String = {
    require(statusCodeMsgTemplate.contains(statusCode), s"Unknown status code: $statusCode")
    // Empty params return the raw template. For example, getMessage(SUCCESS) gives "Table %s
    // synced.", while getMessage(SUCCESS, Array("c.s.t")) gives "Table c.s.t synced.".
    if (params.isEmpty) statusCodeMsgTemplate(statusCode)
    else statusCodeMsgTemplate(statusCode).format(params: _*)
  }
}
