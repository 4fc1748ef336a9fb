/*
 * Translates query tags between the in-memory QueryTag enumeration and the protobuf
 * QueryProfile.QueryTag enum, so that tags can be written to and read from serialized query
 * profiles. Both directions list the same fourteen named tags, one case each. Each direction falls
 * back to an unknown value for anything not listed instead of throwing. A tag added to only one of
 * the two matches is silently read back as unknown, so a new tag must be added to both.
 */
package com.nortevik.sql.logging

import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.util.QueryTag

object QueryTagHelper {
  /**
   * Matches by value, so DELTA_MERGE becomes the proto DELTA_MERGE. Any QueryTag value without its
   * own case, including QueryTag.UNKNOWN itself, lands on the wildcard.
   */
  def toProto(queryTag: QueryTag.QueryTag): protobuf.QueryProfile.QueryTag = {
    queryTag match {
      case QueryTag.DELTA_METADATA_QUERY =>
        protobuf.QueryProfile.QueryTag.DELTA_METADATA_QUERY
      case QueryTag.DELTA_DELETE_FIND_TOUCHED_FILES =>
        protobuf.QueryProfile.QueryTag.DELTA_DELETE_FIND_TOUCHED_FILES
      case QueryTag.DELTA_DELETE_REWRITE_FILES =>
        protobuf.QueryProfile.QueryTag.DELTA_DELETE_REWRITE_FILES
      case QueryTag.DELTA_UPDATE_FIND_TOUCHED_FILES =>
        protobuf.QueryProfile.QueryTag.DELTA_UPDATE_FIND_TOUCHED_FILES
      case QueryTag.DELTA_UPDATE_REWRITE_FILES =>
        protobuf.QueryProfile.QueryTag.DELTA_UPDATE_REWRITE_FILES
      case QueryTag.DELTA_MERGE =>
        protobuf.QueryProfile.QueryTag.DELTA_MERGE
      case QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES =>
        protobuf.QueryProfile.QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES
      case QueryTag.DELTA_MERGE_WRITE_UNMODIFIED =>
        protobuf.QueryProfile.QueryTag.DELTA_MERGE_WRITE_UNMODIFIED
      case QueryTag.DELTA_MERGE_WRITE_MODIFIED =>
        protobuf.QueryProfile.QueryTag.DELTA_MERGE_WRITE_MODIFIED
      case QueryTag.DELTA_MERGE_FIND_NOT_MATCHED_ROWS =>
        protobuf.QueryProfile.QueryTag.DELTA_MERGE_FIND_NOT_MATCHED_ROWS
      case QueryTag.CREATE_MV =>
        protobuf.QueryProfile.QueryTag.CREATE_MV
      case QueryTag.DROP_MV =>
        protobuf.QueryProfile.QueryTag.DROP_MV
      case QueryTag.REFRESH_MV =>
        protobuf.QueryProfile.QueryTag.REFRESH_MV
      case QueryTag.DELTA_RESOLVE_PHYSICAL_CONFLICTS =>
        protobuf.QueryProfile.QueryTag.DELTA_RESOLVE_PHYSICAL_CONFLICTS
      // The wildcard keeps this conversion total: an unmapped tag is written as UNKNOWN_TAG rather
      // than failing the whole profile write.
      case _ =>
        protobuf.QueryProfile.QueryTag.UNKNOWN_TAG
    }
  }

  /**
   * Inverse of toProto for the same fourteen tags. A proto tag without a case here, such as
   * UNKNOWN_TAG, reads back as QueryTag.UNKNOWN.
   */
  def fromProto(queryTag: protobuf.QueryProfile.QueryTag): QueryTag.QueryTag = {
    queryTag match {
      case protobuf.QueryProfile.QueryTag.DELTA_METADATA_QUERY =>
        QueryTag.DELTA_METADATA_QUERY
      case protobuf.QueryProfile.QueryTag.DELTA_DELETE_FIND_TOUCHED_FILES =>
        QueryTag.DELTA_DELETE_FIND_TOUCHED_FILES
      case protobuf.QueryProfile.QueryTag.DELTA_DELETE_REWRITE_FILES =>
        QueryTag.DELTA_DELETE_REWRITE_FILES
      case protobuf.QueryProfile.QueryTag.DELTA_UPDATE_FIND_TOUCHED_FILES =>
        QueryTag.DELTA_UPDATE_FIND_TOUCHED_FILES
      case protobuf.QueryProfile.QueryTag.DELTA_UPDATE_REWRITE_FILES =>
        QueryTag.DELTA_UPDATE_REWRITE_FILES
      case protobuf.QueryProfile.QueryTag.DELTA_MERGE =>
        QueryTag.DELTA_MERGE
      case protobuf.QueryProfile.QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES =>
        QueryTag.DELTA_MERGE_FIND_TOUCHED_FILES
      case protobuf.QueryProfile.QueryTag.DELTA_MERGE_WRITE_UNMODIFIED =>
        QueryTag.DELTA_MERGE_WRITE_UNMODIFIED
      case protobuf.QueryProfile.QueryTag.DELTA_MERGE_WRITE_MODIFIED =>
        QueryTag.DELTA_MERGE_WRITE_MODIFIED
      case protobuf.QueryProfile.QueryTag.DELTA_MERGE_FIND_NOT_MATCHED_ROWS =>
        QueryTag.DELTA_MERGE_FIND_NOT_MATCHED_ROWS
      case protobuf.QueryProfile.QueryTag.CREATE_MV =>
        QueryTag.CREATE_MV
      case protobuf.QueryProfile.QueryTag.DROP_MV =>
        QueryTag.DROP_MV
      case protobuf.QueryProfile.QueryTag.REFRESH_MV =>
        QueryTag.REFRESH_MV
      case protobuf.QueryProfile.QueryTag.DELTA_RESOLVE_PHYSICAL_CONFLICTS =>
        QueryTag.DELTA_RESOLVE_PHYSICAL_CONFLICTS
      case _ =>
        QueryTag.UNKNOWN
    }
  }
}
