package com.nortevik.sql.util.materializedviews

import com.nortevik.sql.transaction.tahoe._

import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * Pairs a MaterializationProvenance with the DeltaLog of the MV target table,
 * the version of that log, and optionally the target catalog table.
 */
case class MVProvenanceWithDeltaLog(
    provenance: MaterializationProvenance,
    targetDeltaLog: DeltaLog,
    targetDeltaLogVersion: Long,
    targetCatalogTableOpt: Option[CatalogTable] = None)
