/*
 * Immutable record of a Delta Sharing recipient: its creator, tokens, authentication type and
 * optional sharing, access, location and update details.
 */
package com.nortevik.sql.managedcatalog

import java.util.UUID

/**
 * Only the first five fields are required; the others default to TokenAuth and None.
 */
case class RecipientInfo(
    name: String,
    createdAt: Long,
    createdBy: String,
    comment: Option[String],
    tokens: Seq[RecipientTokenInfo],
    authenticationType: DeltaSharingAuthenticationType = TokenAuth,
    sharingCode: Option[String] = None,
    ipAccessList: Option[IpAccessList] = None,
    properties: Option[Map[String, String]] = None,
    cloud: Option[String] = None,
    region: Option[String] = None,
    metastoreId: Option[UUID] = None,
    updatedAt: Option[Long] = None,
    updatedBy: Option[String] = None,
    owner: Option[String] = None)
