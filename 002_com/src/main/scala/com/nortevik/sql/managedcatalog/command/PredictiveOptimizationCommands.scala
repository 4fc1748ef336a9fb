/*
 * Three SQL commands set the predictive optimization flag on a catalog, a schema or a table. Each
 * runs only when the MAC_ENABLED setting is on, and each returns no rows. The catalog command
 * sends an update request by catalog name. The schema and table commands read the current
 * metadata, copy it with the new user-provided flag and write the whole record back. These two
 * take the session catalog from the active session rather than from the run argument.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.DatabricksStaticSQLConf._
import com.nortevik.sql.managedcatalog.{AutoMaintenanceFlag, UpdatePredictiveOptimization}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql._
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.catalog.CatalogDatabaseEdge.CatalogDatabaseEdgeOps
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

case class AlterCatalogPredictiveOptimizationCommand(
    catalogName: String,
    autoMaintenanceFlag: AutoMaintenanceFlag) extends LeafRunnableCommand with IgnoreCachedData {
    override def run(sparkSession: SparkSession): Seq[Row] = {
        // The check comes before any catalog access, so with the setting off nothing is read or
        // changed.
        if (!sparkSession.conf.get(MAC_ENABLED)) {
            throw new UnsupportedOperationException(
                "Altering predictive optimization via SQL is not enabled."
            )
        }
        // The flag is sent as an update request by name and no metadata is read first, unlike the
        // schema and table commands.
        sparkSession.sessionState.managedCatalogSessionCatalog.updateCatalog(
            catalogName,
            UpdatePredictiveOptimization(autoMaintenanceFlag)
        )
        Seq.empty[Row]
    }
}

case class AlterSchemaPredictiveOptimizationCommand(
    schemaName: SchemaIdentifier,
    autoMaintenanceFlag: AutoMaintenanceFlag) extends LeafRunnableCommand with IgnoreCachedData {
    override def run(sparkSession: SparkSession): Seq[Row] = {
        if (!sparkSession.conf.get(MAC_ENABLED)) {
            throw new UnsupportedOperationException(
                "Altering predictive optimization via SQL is not enabled."
            )
        }
        val mcsc = SparkSession.active.sessionState.managedCatalogSessionCatalog
        // A schema name without a catalog resolves against the current catalog, so the same
        // statement can change different schemas depending on session state.
        val catalog = schemaName.catalog.getOrElse(mcsc.getCurrentCatalog)
        val catalogSchema = mcsc.getDatabaseMetadata(catalog, schemaName.schema)
        // Only the maintenance flag changes. The other fields come from the metadata just read,
        // and they replace the stored record in alterDatabase.
        val updatedSchema = catalogSchema.copyEdge(
            userProvidedMaintenanceFlag = Some(autoMaintenanceFlag)
        )
        mcsc.alterDatabase(updatedSchema)
        Seq.empty[Row]
    }
}

case class AlterTablePredictiveOptimizationCommand(
    tableName: TableIdentifier,
    autoMaintenanceFlag: AutoMaintenanceFlag) extends LeafRunnableCommand with IgnoreCachedData {
    override def run(sparkSession: SparkSession): Seq[Row] = {
        if (!sparkSession.conf.get(MAC_ENABLED)) {
            throw new UnsupportedOperationException(
                "Altering predictive optimization via SQL is not enabled."
            )
        }
        val mcsc = SparkSession.active.sessionState.managedCatalogSessionCatalog
        // The name is qualified before lookup, so an unqualified name resolves to the current
        // catalog and schema.
        val catalogTable = mcsc.getTableMetadata(mcsc.qualifyIdentifier(tableName))
        val updatedTable = catalogTable.copyEdge(userProvidedMaintenanceFlag = Some(autoMaintenanceFlag))
        mcsc.alterTable(updatedTable)
        Seq.empty[Row]
    }
}
