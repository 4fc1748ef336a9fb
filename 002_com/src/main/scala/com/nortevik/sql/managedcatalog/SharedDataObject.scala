package com.nortevik.sql.managedcatalog

/**
 * Represents a data object that is part of a share.
 *
 * @param name          The name of the data object.
 * @param dataObjectType The type of data object.
 * @param addedAt       The time when the data object was added to the share.
 * @param addedBy       The user who added the data object to the share.
 * @param cdfEnabled    Whether change data feed is enabled.
 * @param historyDataSharingStatus If enabled, share recipients can query `name VERSION
 *                      AS OF <version>` or `name TIMESTAMP AS OF <timestamp>` for
 *                      version >= startVersion.
 * @param startVersion  The minimum version of delta that supports history sharing
 * @param comment       A user provided comment when adding the data object to the share
 * @param sharedAs      Alias for the table, view, or schema.
 * @param partitionFilteringSpec Provides partition access to data object.
 */
case class SharedDataObject(
    name: String,
    dataObjectType: String = "",
    addedAt: Long = 0L,
    addedBy: String = "",
    cdfEnabled: Boolean = false,
    historyDataSharingStatus: Option[String] = None,
    startVersion: Option[Long] = None,
    comment: Option[String] = None,
    sharedAs: Option[String] = None,
    partitionFilteringSpec: Option[DeltaSharingPartitionList] = None)
