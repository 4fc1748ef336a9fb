package com.nortevik.sql.managedcatalog

import java.util.UUID

/**
 * A storage credential: a cloud identity that external locations and tables use to reach their
 * storage.
 */
case class StorageCredentialInfo(
    id: UUID,
    name: String,
    owner: String,
    createdAt: Long,
    createdBy: String,
    updatedAt: Long,
    updatedBy: String,
    comment: Option[String] = None,
    credential: Option[Credential] = None)

/**
 * The cloud identity of a storage credential, as key and value settings.
 */
case class Credential(properties: Map[String, String])
