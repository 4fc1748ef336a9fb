/*
 * Immutable metastore description in which only the id and name are required, while every other
 * field defaults to an empty string or None.
 */
package com.nortevik.sql.managedcatalog

import java.util.UUID

/**
 * Being a case class, it compares by field values, and copy can fill settings later, e.g.
 * copy(owner = Some(x)).
 */
case class MetastoreSummaryInfo(
    metastoreId: UUID,
    name: String,
    cloud: String = "",
    region: String = "",
    globalMetastoreId: String = "",
    owner: Option[String] = None,
    storageRoot: Option[String] = None,
    storageRootCredentialId: Option[UUID] = None,
    storageRootCredentialName: Option[String] = None,
    deltaSharingScope: Option[DeltaSharingScope] = None,
    deltaSharingRecipientTokenLifetimeInSeconds: Option[Long] = None,
    deltaSharingOrganizationName: Option[String] = None,
    privilegedModelVersion: Option[String] = None,
    createdAt: Option[Long] = None,
    createdBy: Option[String] = None,
    updatedAt: Option[Long] = None,
    updatedBy: Option[String] = None,
    autoMaintenanceUserId: Option[Long] = None
)
