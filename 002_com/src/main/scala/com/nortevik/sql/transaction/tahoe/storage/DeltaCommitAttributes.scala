package com.nortevik.sql.transaction.tahoe.storage

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.nortevik.sql.transaction.tahoe.SerializableFileStatus

/**
 * What a log store keeps of a table's latest commit beside the commit file, so a reader can
 * build the snapshot without listing the log.
 *
 * @param kvMap the commit summary and the cache data version, by key.
 * @param commitFileStatus the status of the commit file, its path the file name alone.
 */
case class DeltaCommitAttributes(
    version: Long,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    commitTimestampOpt: Option[Long],
    kvMap: Map[String, String],
    commitFileStatus: Option[SerializableFileStatus] = None) {

  @JsonIgnore
  def properties: Map[String, String] = kvMap

  @JsonIgnore
  def fileStatus: Option[SerializableFileStatus] = commitFileStatus

  /** The version of the format of `kvMap`; 0 when it is not set. */
  @JsonIgnore
  def cacheDataVersion: Long = DeltaCommitAttributes.cacheDataVersion(kvMap)
}

object DeltaCommitAttributes {

  /** The key of the cache data version in the attributes' map (`SnapshotHint`'s key). */
  private val CACHE_DATA_VERSION_KEY = "delta.cacheDataVersion"

  private[storage] def cacheDataVersion(kvMap: Map[String, String]): Long =
    kvMap.get(CACHE_DATA_VERSION_KEY).map(_.toLong).getOrElse(0L)
}
