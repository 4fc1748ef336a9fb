package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

/**
 * Metadata of a schema (database) in the catalog.
 *
 * @param name The name of this object relative to the parent object.
 * @param catalogName The name of the parent catalog.
 * @param comment An optional comment.
 * @param properties A map of string keys to string values associated with this securable.
 * @param metastoreId The globally unique id of the parent Metastore.
 * @param fullName The full name of this entity including its ancestors.
 * @param owner The ObjectIdentity of the owner.
 * @param privileges The effective privileges the caller has on this object.
 * @param createdAt The epoch time this object was created at.
 * @param createdBy The ObjectIdentity of the creator of this object.
 * @param updatedAt The epoch time this object was updated last.
 * @param updatedBy The ObjectIdentity of the last updater of this object.
 * @param storageRoot The optional storage root to use for all tables within the schema
 *          if empty, data will be stored within the catalog or metastore storage root.
 * @param storageLocation The optional storage location of the schema.
 * @param enableAutoMaintenance Whether predictive optimization should be enabled for this object and objects under it.
 * @param effectiveAutoMaintenanceFlag The effective value of auto maintenance for the object. This object inherits
 *                                     the value of auto maintenance from catalog, metastore or account asynchronously
 *                                     if it is not set, indicated by "INHERIT" value.
 */
case class SchemaInfo(
    name: String,
    catalogName: String,
    comment: Option[String] = None,
    properties: Map[String, String],
    metastoreId: UUID,
    fullName: String,
    owner: String,
    privileges: Seq[Privilege],
    createdAt: Long,
    createdBy: String,
    updatedAt: Long,
    updatedBy: String,
    storageRoot: Option[URI] = None,
    storageLocation: Option[URI] = None,
    enableAutoMaintenance: Option[AutoMaintenanceFlag] = None,
    effectiveAutoMaintenanceFlag: Option[EffectiveAutoMaintenanceFlag] = None)
