package com.nortevik.sql.managedcatalog

import java.util.UUID

/**
 * A provider of shares. Token providers carry the recipient profile they were set up with; the
 * provider-to-provider ones carry where the provider is.
 */
case class ProviderInfo(
    name: String,
    authenticationType: DeltaSharingAuthenticationType,
    createdAt: Long,
    createdBy: String,
    updatedAt: Long,
    updatedBy: String,
    comment: Option[String] = None,
    owner: Option[String] = None,
    recipientProfileOpt: Option[RecipientProfile] = None,
    activatedByProvider: Option[Boolean] = None,
    cloud: Option[String] = None,
    region: Option[String] = None,
    metastoreId: Option[UUID] = None)

/**
 * A share offered by a provider.
 */
case class ProviderShare(name: String)
