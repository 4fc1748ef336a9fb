/*
 * Wraps CatalogTable in a subclass whose constructor takes ten table fields and passes each one
 * unchanged to CatalogTable.
 */
package com.nortevik.sql

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.types.StructType

/**
 * The first six values go to CatalogTable by position and the last four by name, so any
 * CatalogTable parameters not named here keep their defaults.
 */
class PathBasedDeltaTable(
    identifier: TableIdentifier,
    tableType: CatalogTableType,
    storage: CatalogStorageFormat,
    schema: StructType,
    provider: Option[String],
    partitionColumnNames: Seq[String],
    createTime: Long,
    createVersion: String,
    properties: Map[String, String],
    tracksPartitionsInCatalog: Boolean)
  extends CatalogTable(
    identifier,
    tableType,
    storage,
    schema,
    provider,
    partitionColumnNames,
    createTime = createTime,
    createVersion = createVersion,
    properties = properties,
    tracksPartitionsInCatalog = tracksPartitionsInCatalog)
