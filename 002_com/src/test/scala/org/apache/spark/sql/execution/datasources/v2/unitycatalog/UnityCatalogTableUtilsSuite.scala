/*
 * Tests the catalog-service resolver. A V1 table whose provider names the catalog service becomes
 * a UnityCatalogTableV2 that holds that table and the session's managed catalog. A table of any
 * other provider comes back as the very Option passed in, and None stays None.
 */
package org.apache.spark.sql.execution.datasources.v2.unitycatalog

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.connector.catalog.V1Table
import org.apache.spark.sql.types.StructType

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

/**
 * V1 tables of the start's session whose provider is the catalog service resolve to the catalog
 * service's V2 table, with the session's managed catalog.
 */
class UnityCatalogTableUtilsSuite {

  private def table(provider: String) = CatalogTable(TableIdentifier("t", Some("default")),
    CatalogTableType.MANAGED, CatalogStorageFormat.empty, new StructType().add("a", "int"),
    Some(provider))

  @Test
  def aTableOfTheCatalogServiceResolvesToItsV2Table(): Unit = {
    // Both tests take the managed catalog from the shared test session, so the expected V2 table
    // compares equal to the resolved one.
    val catalog = DatabricksTestSession.getOrCreate().sessionState.managedCatalogSessionCatalog
    val t = table("UNITY_CATALOG")
    assertEquals(Some(UnityCatalogTableV2(Some(t), catalog)),
      UnityCatalogTableUtils.resolveUnityCatalog(Some(V1Table(t)), catalog))
  }

  @Test
  def otherTablesPassThrough(): Unit = {
    val catalog = DatabricksTestSession.getOrCreate().sessionState.managedCatalogSessionCatalog
    val parquet = Some(V1Table(table("parquet")))
    // assertSame: a table of another provider isn't rewrapped; the same Option instance is
    // returned.
    assertSame(parquet, UnityCatalogTableUtils.resolveUnityCatalog(parquet, catalog))
    assertEquals(None, UnityCatalogTableUtils.resolveUnityCatalog(None, catalog))
  }
}
