// Stands in for the catalog metadata that the private fork of Spark keeps beside
// CatalogDatabase and CatalogTable, for the catalogs of the catalog service.
package org.apache.spark.sql.catalyst.catalog

import java.net.URI

import com.nortevik.sql.managedcatalog.EffectiveAutoMaintenanceFlag

import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * A catalog: its name, description and owner, and where its managed tables are stored.
 */
case class CatalogMetadata(
    name: String,
    description: String,
    owner: Option[String] = None,
    catalogType: Option[CatalogType] = None,
    createTime: Option[Long] = None,
    createdBy: Option[String] = None,
    updateTime: Option[Long] = None,
    updatedBy: Option[String] = None,
    storageRoot: Option[URI] = None,
    storageLocation: Option[URI] = None,
    enableAutoMaintenance: Option[EffectiveAutoMaintenanceFlag] = None)

/**
 * The name and type of a table, as table listings return them.
 */
case class CatalogTableSummary(identifier: TableIdentifier, tableType: CatalogTableType)
