/*
 * Declares a readable connector table that holds an optional catalog table and a managed session
 * catalog. Its four overrides, schema, capabilities, newScanBuilder and name, all throw
 * UnsupportedOperationException, so only the two constructor fields can be used.
 */
package org.apache.spark.sql.execution.datasources.v2.unitycatalog

import java.util

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog

import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.connector.catalog.{SupportsRead, Table, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * catalogTable defaults to None, so only catalog must be passed.
 */
case class UnityCatalogTableV2(
    catalogTable: Option[CatalogTable] = None,
    catalog: ManagedCatalogSessionCatalog) extends Table with SupportsRead {

  override def schema(): StructType = throw new UnsupportedOperationException()

  override def capabilities(): util.Set[TableCapability] = throw new UnsupportedOperationException()

  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder =
    throw new UnsupportedOperationException()

  override def name(): String = throw new UnsupportedOperationException()
}
