/*
 * Runs the session catalog directly, building a fresh instance for each test through newCatalog.
 * Its legacy side is an in-memory catalog, and its managed side is an ExceptionManagedCatalog. The
 * tests show which calls stay in the legacy catalog and which reach the managed side. In these
 * tests, calls that reach the managed side surface as an AnalysisException with error class
 * UC_NOT_ENABLED.
 */
package com.nortevik.sql.managedcatalog

import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.types.StructType

/**
 * The session catalog over the managed catalog, with Unity Catalog off: the managed catalog is the
 * [[ExceptionManagedCatalog]] over the in-memory catalog service, the legacy catalog is in memory.
 */
class ManagedCatalogSessionCatalogSuite {

  /**
   * Builds the session catalog and creates the default database at the warehouse directory.
   * warehouse is declared below this method, but it is set while the instance is constructed, so
   * it is ready by the time a test calls this.
   */
  private def newCatalog(): ManagedCatalogSessionCatalog = {
    val hadoopConf = new Configuration()
    val legacy = InMemoryLegacyCatalog(hadoopConf)
    val mcsc = new ManagedCatalogSessionCatalog(
      hadoopConf, legacy, new ExceptionManagedCatalog(new InMemoryManagedCatalogClient))
    mcsc.createDatabase(
      CatalogDatabase("default", "", warehouse.toUri, Map.empty), ignoreIfExists = false)
    mcsc
  }

  /**
   * One temporary directory per suite instance. Under JUnit's default per-method lifecycle, each
   * test therefore gets its own directory.
   */
  private val warehouse = Files.createTempDirectory("mcsc")

  @Test
  def unityCatalogOffListsNoCatalogsAndRefusesOthers(): Unit = {
    val mcsc = newCatalog()
    // With Unity Catalog off, no catalogs are listed, yet the built-in name still counts as
    // existing.
    assertEquals(Seq(), mcsc.listCatalogs())
    assertTrue(mcsc.catalogExists("hive_metastore"))
    // Switching to a managed catalog fails with UC_NOT_ENABLED, and the current catalog is left as
    // the legacy one.
    val e = assertThrows(classOf[AnalysisException], () => mcsc.setCurrentCatalog("main"))
    assertEquals("UC_NOT_ENABLED", e.getErrorClass)
    assertEquals(ManagedCatalogSessionCatalog.LEGACY_SESSION_CATALOG_NAME, mcsc.getCurrentCatalog)
  }

  @Test
  def tablesOfTheBuiltinCatalogStayInTheLegacyCatalog(): Unit = {
    val mcsc = newCatalog()
    val table = CatalogTable(
      TableIdentifier("t", Some("default")),
      CatalogTableType.MANAGED,
      CatalogStorageFormat.empty.copy(locationUri = Some(warehouse.resolve("t").toUri)),
      new StructType().add("a", "int"),
      provider = Some("parquet"))
    mcsc.createTable(table, ignoreIfExists = false)
    // The table is found both under the explicit name hive_metastore and under an unqualified
    // name, and the unqualified name is not treated as a Unity Catalog table.
    assertTrue(mcsc.tableExists(TableIdentifier("t", Some("default"), Some("hive_metastore"))))
    assertFalse(mcsc.isUnityCatalogTable(TableIdentifier("t")))
    assertEquals(Seq("a"), mcsc.getTableMetadata(TableIdentifier("t")).schema.fieldNames.toSeq)
  }

  @Test
  def tablesOfAnotherCatalogGoToTheManagedCatalog(): Unit = {
    val mcsc = newCatalog()
    // Qualifying keeps the given catalog and schema but lower-cases the table name, for example T
    // becomes t.
    val ident = mcsc.qualifyMultiIdentifier(Seq("main", "s", "T"))
    assertEquals(TableIdentifier("t", Some("s"), Some("main")), ident)
    assertTrue(mcsc.isUnityCatalogTable(ident))
    // Because the identifier belongs to a managed catalog, even an existence check goes to the
    // managed side and fails.
    val e = assertThrows(classOf[AnalysisException], () => mcsc.tableExists(ident))
    assertEquals("UC_NOT_ENABLED", e.getErrorClass)
  }

  @Test
  def functionsAreQualifiedWithTheCurrentCatalog(): Unit = {
    val mcsc = newCatalog()
    // Before any switch, a bare function is qualified with spark_catalog, not hive_metastore.
    assertEquals(Some("spark_catalog"), mcsc.qualifyIdentifier(FunctionIdentifier("f")).catalog)
    // Switching without the check succeeds even with Unity Catalog off. After the switch, a bare
    // function gets the default schema and the lower-cased name, for example F becomes f. An
    // explicit schema is also lower-cased (S becomes s), and an explicit catalog is kept.
    mcsc.setCurrentCatalogWithoutCheck("main")
    assertEquals(FunctionIdentifier("f", Some("default"), Some("main")),
      mcsc.qualifyIdentifier(FunctionIdentifier("F")))
    assertEquals(FunctionIdentifier("f", Some("s"), Some("other")),
      mcsc.qualifyIdentifier(FunctionIdentifier("f", Some("S"), Some("other"))))
  }
}
