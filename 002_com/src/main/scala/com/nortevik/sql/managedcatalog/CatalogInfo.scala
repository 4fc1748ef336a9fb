package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import org.apache.spark.sql.catalyst.catalog.CatalogType

/**
 *  Catalog-level properties.
 *  @param name    The name of the catalog.
 *  @param comment User-provided free-form text description.
 */
case class CatalogInfo(
    name: String,
    comment: Option[String] = None,
    // Catalog properties.
    // The value specified can be the empty string.
    properties: Map[String, String],
    // The unique identifier of the metastore.
    metastoreId: UUID,
    // Owner of the catalog.
    owner: String,
    // The privileges that the current user has on the catalog.
    privileges: Seq[Privilege],
    // The type of the catalog.
    catalogType: Option[CatalogType] = None,
    // Time at which this catalog was created.
    createdAt: Long,
    // Username of catalog creator.
    createdBy: String,
    // Time at which this catalog was last modified.
    updatedAt: Long,
    // Username of user who last modified catalog.
    updatedBy: String,
    // The root URI for managed storage.
    storageRoot: Option[URI] = None,
    // The storage location of the catalog.
    storageLocation: Option[URI] = None,
    // The effective setting of AutoMaintenanceFlag along the resource hierarchy (at the catalog
    // level)
    enableAutoMaintenance: Option[AutoMaintenanceFlag] = None,
    // Which metastore level flag the enableAutoMaintenance value comes from.
    effectiveAutoMaintenanceFlag: Option[EffectiveAutoMaintenanceFlag] = None)
