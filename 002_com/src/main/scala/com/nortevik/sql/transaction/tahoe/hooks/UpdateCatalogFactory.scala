package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import com.nortevik.sql.transaction.tahoe.{OptimisticTransactionImpl, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.Action
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * Keeps the catalog's entry of a table in step with its log: after a commit, or when the table is
 * read, the entry takes the schema, partition columns and properties of the snapshot when they
 * differ from the ones it holds.
 */
class UpdateCatalog(table: CatalogTable) extends PostCommitHook with DeltaLogging {

  override val name: String = "Update catalog"

  override def run(
      spark: SparkSession,
      txn: OptimisticTransactionImpl,
      committedVersion: Long,
      postCommitSnapshot: Snapshot,
      committedActions: Seq[Action]): Unit = {
    updateCatalog(spark, postCommitSnapshot)
  }

  /** Brings the entry up to `snapshot` when a read finds it behind. */
  def executeOnRead(spark: SparkSession, snapshot: Snapshot): Unit =
    updateCatalog(spark, snapshot)

  protected def updateCatalog(
      spark: SparkSession, snapshot: Snapshot, force: Boolean = false): Unit = {
    val catalog = spark.sessionState.catalog
    if (snapshot.version < 0 || !catalog.tableExists(table.identifier)) return
    // The stored entry, read past the session catalog, which itself brings entries up to the log:
    // from the managed catalog for a table of its catalogs, else from the external catalog.
    val ident = catalog.qualifyIdentifier(table.identifier)
    val sessionCatalog = spark.sessionState.managedCatalogSessionCatalog
    val current = if (sessionCatalog.isUnityCatalogTable(ident)) {
      sessionCatalog.managedCatalog.getTableRawMetadata(ident)
    } else {
      catalog.externalCatalog.getTable(ident.database.get, ident.table)
    }
    val metadata = snapshot.metadata
    val properties = current.properties ++ metadata.configuration
    if (force || current.schema != metadata.schema ||
      current.partitionColumnNames != metadata.partitionColumns ||
      current.properties != properties) {
      catalog.alterTable(current.copy(
        schema = metadata.schema,
        partitionColumnNames = metadata.partitionColumns,
        properties = properties))
      recordDeltaEvent(snapshot.deltaLog, "delta.catalog.update", data = Map(
        "table" -> table.identifier.unquotedString, "version" -> snapshot.version))
    }
  }
}

object UpdateCatalogFactory {

  /** The hook that keeps the catalog entry of `table` in step with its log. */
  def getUpdateCatalogHook(table: CatalogTable, spark: SparkSession): UpdateCatalog =
    new UpdateCatalog(table)
}
