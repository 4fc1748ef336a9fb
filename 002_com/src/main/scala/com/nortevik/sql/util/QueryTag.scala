package com.nortevik.sql.util

/**
 * Tags that mark the queries a command runs for its own work (reading table metadata, the steps
 * of DELETE, UPDATE and MERGE, materialized views), so their query profiles tell which step ran.
 * The names are stored as text and read back with `withName`.
 */
object QueryTag extends Enumeration {
  type QueryTag = Value

  val UNKNOWN = Value
  val DELTA_METADATA_QUERY = Value
  val DELTA_DELETE_FIND_TOUCHED_FILES = Value
  val DELTA_DELETE_REWRITE_FILES = Value
  val DELTA_UPDATE_FIND_TOUCHED_FILES = Value
  val DELTA_UPDATE_REWRITE_FILES = Value
  val DELTA_MERGE = Value
  val DELTA_MERGE_FIND_TOUCHED_FILES = Value
  val DELTA_MERGE_WRITE_UNMODIFIED = Value
  val DELTA_MERGE_WRITE_MODIFIED = Value
  val DELTA_MERGE_FIND_NOT_MATCHED_ROWS = Value
  val CREATE_MV = Value
  val DROP_MV = Value
  val REFRESH_MV = Value
  val DELTA_RESOLVE_PHYSICAL_CONFLICTS = Value
}
