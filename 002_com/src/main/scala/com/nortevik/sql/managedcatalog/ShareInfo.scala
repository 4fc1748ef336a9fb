package com.nortevik.sql.managedcatalog

/**
 * A share. The updated fields and owner are set together, or none of them.
 *
 * @param sharedDataObjects the data objects of the share, when they were asked for.
 */
case class ShareInfo(
    name: String,
    createdAt: Long,
    createdBy: String,
    comment: Option[String] = None,
    owner: Option[String] = None,
    updatedAt: Option[Long] = None,
    updatedBy: Option[String] = None,
    sharedDataObjects: Seq[SharedDataObject] = Nil)

/**
 * The privileges one recipient holds on a share.
 */
case class RecipientPrivileges(recipientName: String, privileges: Seq[Privilege])

/**
 * The privileges a recipient holds on one share.
 */
case class ShareToPrivileges(shareName: String, privileges: Seq[Privilege])

/**
 * Privileges on a share to add to and remove from one recipient.
 */
case class SharePermissionChange(
    recipientName: String,
    add: Seq[Privilege] = Nil,
    remove: Seq[Privilege] = Nil)

/**
 * The partitions of a shared table that recipients may read, each as its column values.
 */
case class DeltaSharingPartitionList(partitions: Seq[Map[String, String]])
