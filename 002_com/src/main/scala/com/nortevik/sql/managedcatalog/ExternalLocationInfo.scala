/*
 * Immutable case class recording one external location, with UUID identifiers and a URI.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

/**
 * Only the Option fields default to empty; every other field must be supplied.
 */
case class ExternalLocationInfo(
    metastoreId: UUID,
    name: String,
    url: URI,
    credentialName: String,
    credentialNameOpt: Option[String] = Option.empty,
    credentialId: UUID,
    credentialIdOpt: Option[UUID] = Option.empty,
    owner: String,
    createdAt: Long,
    createdBy: String,
    updatedAt: Long,
    updatedBy: String,
    comment: Option[String] = Option.empty,
    accessPoint: Option[String] = Option.empty
)
