package com.nortevik.sql.managedcatalog

/**
 * The metadata of the securables asked for in one bulk call, each found or missing.
 */
case class MetadataSnapshotResult(
    catalogs: Map[CatalogSecurable, SyncResult[CatalogInfo]] = Map.empty,
    schemas: Map[SchemaSecurable, SyncResult[SchemaInfo]] = Map.empty,
    tables: Map[TableSecurable, SyncResult[TableInfo]] = Map.empty,
    functions: Map[FunctionSecurable, SyncResult[FunctionInfo]] = Map.empty)

/**
 * A bulk metadata result together with the permissions on the same securables.
 */
case class MetadataSnapshotResultWithPermissions(
    metadata: MetadataSnapshotResult,
    permissions: SecurablePermissionsList)
