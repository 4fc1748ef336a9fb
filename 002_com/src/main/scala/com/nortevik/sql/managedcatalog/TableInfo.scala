/*
 * Defines one immutable record that carries everything the catalog holds about a table: its
 * identifiers and names, type and format, columns, storage credential and location, ownership,
 * privileges, audit fields and optional settings. It has no methods of its own; as a case class it
 * compares by value, and a modified record is made with copy rather than by mutation.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.dependency.Dependency

import com.nortevik.unity.EncryptionDetails

/**
 * Fields with defaults, such as viewDefinition, comment, tableConstraints, rowFilter, deletedAt
 * and encryptionDetails, may be left out. Four defaulted fields come before required ones like
 * properties and owner, so a caller who skips them must pass the remaining arguments by name.
 */
case class TableInfo(
                      tableId: UUID,
                      name: String,
                      catalogName: String,
                      schemaName: String,
                      tableType: TableType,
                      dataSourceFormat: Option[DataSourceFormat],
                      columns: Seq[ColumnInfo],
                      storageCredentialName: Option[String],
                      storageLocation: Option[URI],
                      viewDefinition: Option[String] = None,
                      viewDependencies: Option[Set[Dependency]] = None,
                      sqlPath: Option[String] = None,
                      comment: Option[String] = None,
                      properties: Map[String, String],
                      metastoreId: UUID,
                      fullName: String,
                      owner: String,
                      generation: Long,
                      privileges: Seq[Privilege],
                      dacId: UUID,
                      createdAt: Long,
                      createdBy: String,
                      updatedAt: Long,
                      updatedBy: String,
                      tableConstraints: Set[TableConstraint] = Set.empty,
                      deltaRuntimeProperties: Map[String, String] = Map.empty,
                      pipelineId: Option[PipelineId] = None,
                      rowFilter: Option[RowFilter] = None,
                      deletedAt: Option[Long] = None,
                      accessPoint: Option[String] = None,
                      enableAutoMaintenance: Option[AutoMaintenanceFlag] = None,
                      effectiveAutoMaintenanceFlag: Option[EffectiveAutoMaintenanceFlag] = None,
                      encryptionDetails: Option[EncryptionDetails] = None)
