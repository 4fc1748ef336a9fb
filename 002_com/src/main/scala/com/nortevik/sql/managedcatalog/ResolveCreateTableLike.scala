package com.nortevik.sql.managedcatalog

import java.util.Locale

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.command.CreateTableLikeCommand

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import com.nortevik.sql.transaction.tahoe.commands.CreateDeltaTableCommand

/**
 * Resolves CREATE TABLE ... LIKE whose new table belongs to a managed catalog (Unity Catalog) and
 * is a Delta table (the provider named, or else the source table's). The stock command would only
 * enter the table in the catalog; this creates it as [[CreateDeltaTableCommand]] does, with the
 * source's schema and partitioning, so the new table has its Delta log. Without a location it is
 * a managed table.
 */
class ResolveCreateTableLike(session: SparkSession) extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUp {
    case c: CreateTableLikeCommand
        if session.sessionState.managedCatalogSessionCatalog.isUnityCatalogTable(c.targetTable) =>
      val catalog = session.sessionState.managedCatalogSessionCatalog
      val source = catalog.getTempViewOrPermanentTableMetadata(c.sourceTable)
      val provider = c.provider.orElse(source.provider)
      if (provider.exists(_.toLowerCase(Locale.ROOT) == "delta")) {
        val target = catalog.qualifyIdentifier(c.targetTable)
        val table = CatalogTable(
          identifier = target,
          tableType =
            if (c.fileFormat.locationUri.isEmpty) CatalogTableType.MANAGED
            else CatalogTableType.EXTERNAL,
          storage = c.fileFormat,
          schema = source.schema,
          provider = Some("delta"),
          partitionColumnNames = source.partitionColumnNames,
          properties = c.properties)
        CreateDeltaTableCommand(
          table,
          existingTableOpt =
            if (catalog.tableExists(target)) Some(catalog.getTableMetadata(target)) else None,
          mode = if (c.ifNotExists) SaveMode.Ignore else SaveMode.ErrorIfExists,
          query = None)
      } else {
        c
      }
  }
}
