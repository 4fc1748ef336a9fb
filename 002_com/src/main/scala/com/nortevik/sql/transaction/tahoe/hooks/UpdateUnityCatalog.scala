package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.transaction.tahoe.Snapshot

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * Keeps the entry that the catalog service (Unity Catalog) holds for a table in step with the
 * table's log.
 */
class UpdateUnityCatalog(table: CatalogTable) extends UpdateCatalog(table) {

  /**
   * Brings the entry up to `snapshot`, the one a write left; with `force` the entry is written
   * even when it already matches the snapshot.
   */
  def executeOnWrite(spark: SparkSession, snapshot: Snapshot, force: Boolean): Unit =
    updateCatalog(spark, snapshot, force)
}
