/*
 * Builds the session catalog by hand over an in-memory legacy catalog and an
 * ExceptionManagedCatalog over an in-memory client. It gives that catalog a default database in a
 * temp directory and wraps it in a catalog manager, together with a V2SessionCatalog and a boolean
 * third argument. Each test reads the manager inside withConf, so the only conf it sees is the
 * pairs given there. The tests check which object serves as the v2 session catalog, and how
 * built-in names, the current catalog and the current namespace resolve.
 */
package com.nortevik.sql

import java.nio.file.Files

import com.nortevik.sql.managedcatalog.{ExceptionManagedCatalog, InMemoryLegacyCatalog,
  InMemoryManagedCatalogClient, UnityCatalogV2Proxy}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaCatalog
import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.connector.catalog.CatalogNotFoundException
import org.apache.spark.sql.execution.datasources.v2.V2SessionCatalog
import org.apache.spark.sql.internal.SQLConf

/**
 * The catalog manager over the Delta-aware session catalog, whose managed catalog is the
 * [[ExceptionManagedCatalog]] over the in-memory catalog service, with a legacy catalog in memory.
 * DatabricksEdge, which builds both for a session, is not in the build yet, so they are built
 * here as it builds them.
 */
class DatabricksCatalogManagerSuite {

  /**
   * JUnit's default lifecycle makes a new instance per test, so each test gets its own directory.
   */
  private val warehouse = Files.createTempDirectory("dcm")

  private def newSessionCatalog(): DatabricksSessionCatalog = {
    val hadoopConf = new Configuration()
    val legacy = InMemoryLegacyCatalog(hadoopConf)
    val catalog = new DatabricksSessionCatalog(
      hadoopConf, legacy, new ExceptionManagedCatalog(new InMemoryManagedCatalogClient))
    catalog.createDatabase(
      CatalogDatabase("default", "", warehouse.toUri, Map.empty), ignoreIfExists = false)
    catalog
  }

  /**
   * Builds a fresh SQLConf holding only the given pairs and makes it the current conf while f
   * runs; that is why the same manager answers differently in each block.
   */
  private def withConf[T](pairs: (String, String)*)(f: => T): T = {
    val conf = new SQLConf
    pairs.foreach { case (k, v) => conf.setConfString(k, v) }
    SQLConf.withExistingConf(conf)(f)
  }

  @Test
  def theDeltaCatalogIsTheV2SessionCatalogWhenEnabled(): Unit = {
    val sessionCatalog = newSessionCatalog()
    val default = new V2SessionCatalog(sessionCatalog)
    val manager = new DatabricksCatalogManager(default, sessionCatalog, false)
    withConf(DatabricksSQLConf.DELTA_CATALOG_ENABLED.key -> "true") {
      val v2 = manager.v2SessionCatalog
      assertTrue(v2.isInstanceOf[DeltaCatalog])
      // A second read returns the same DeltaCatalog, and the proxy for spark_catalog wraps that
      // same object.
      assertSame(v2, manager.v2SessionCatalog)
      assertSame(v2, manager.catalog("spark_catalog")
        .asInstanceOf[UnityCatalogV2Proxy].sessionCatalog)
    }
    withConf(DatabricksSQLConf.DELTA_CATALOG_ENABLED.key -> "false") {
      // With the flag off, the V2SessionCatalog passed to the constructor comes back.
      assertSame(default, manager.v2SessionCatalog)
    }
  }

  @Test
  def anExplicitSessionCatalogImplementationWinsOverTheProxy(): Unit = {
    val sessionCatalog = newSessionCatalog()
    val default = new V2SessionCatalog(sessionCatalog)
    val manager = new DatabricksCatalogManager(default, sessionCatalog, true)
    withConf(
      SQLConf.V2_SESSION_CATALOG_IMPLEMENTATION.key -> classOf[DeltaCatalog].getName,
      DatabricksSQLConf.DELTA_CATALOG_ENABLED.key -> "false") {
      val v2 = manager.v2SessionCatalog
      // The explicit implementation yields a DeltaCatalog although the Delta flag is off, and
      // spark_catalog resolves straight to it rather than to a proxy.
      assertTrue(v2.isInstanceOf[DeltaCatalog])
      assertSame(v2, manager.catalog("spark_catalog"))
      // Only the session catalog name follows the explicit setting.
      assertTrue(manager.catalog("hive_metastore").isInstanceOf[UnityCatalogV2Proxy])
    }
  }

  @Test
  def builtinNamesResolveToTheProxyOutsideUnityCatalog(): Unit = {
    val sessionCatalog = newSessionCatalog()
    val default = new V2SessionCatalog(sessionCatalog)
    val manager = new DatabricksCatalogManager(default, sessionCatalog, false)
    withConf() {
      val proxy = manager.catalog("hive_metastore").asInstanceOf[UnityCatalogV2Proxy]
      assertEquals("hive_metastore", proxy.name())
      // The proxy's session catalog is the V2SessionCatalog that was passed in, and its
      // managed-catalog side is the hand-built session catalog.
      assertSame(default, proxy.sessionCatalog)
      assertSame(sessionCatalog, proxy.managedCatalogSessionCatalog)
      // Registration lookup ignores case; an unknown name such as main is not registered, and
      // catalog() throws for it.
      assertTrue(manager.isCatalogRegistered("SPARK_CATALOG"))
      assertFalse(manager.isCatalogRegistered("main"))
      assertThrows(classOf[CatalogNotFoundException], () => manager.catalog("main"))
    }
  }

  @Test
  def unityCatalogEnvKeepsTheCurrentCatalogAndSchemaInTheSessionCatalog(): Unit = {
    val sessionCatalog = newSessionCatalog()
    // A second database gives the namespace switch a target.
    sessionCatalog.createDatabase(
      CatalogDatabase("s1", "", warehouse.resolve("s1").toUri, Map.empty), ignoreIfExists = false)
    val manager =
      new DatabricksCatalogManager(new V2SessionCatalog(sessionCatalog), sessionCatalog, true)
    withConf() {
      // With true as the third argument, the current catalog is the proxy named hive_metastore,
      // while views resolve against spark_catalog.
      val current = manager.currentCatalog.asInstanceOf[UnityCatalogV2Proxy]
      assertEquals("hive_metastore", current.name())
      assertEquals("spark_catalog", manager.currentCatalogForView)
      assertArrayEquals(Array[AnyRef]("default"), manager.currentNamespace.toArray[AnyRef])

      // A two-part namespace is refused with the expected error class.
      val e = assertThrows(classOf[AnalysisException],
        () => manager.setCurrentNamespace(Array("a", "b")))
      assertEquals("_LEGACY_ERROR_TEMP_DBR_0245", e.getErrorClass)

      // A one-part namespace is written through to the session catalog's current database.
      manager.setCurrentNamespace(Array("s1"))
      assertEquals("s1", sessionCatalog.getCurrentDatabase)
      assertArrayEquals(Array[AnyRef]("s1"), manager.currentNamespace.toArray[AnyRef])

      // Catalogs come from the managed catalog, which lists none while Unity Catalog is off.
      assertEquals(Seq(), manager.listCatalogs(None))

      manager.setCurrentCatalogWithoutCheck("spark_catalog")
      assertEquals("spark_catalog", sessionCatalog.getCurrentCatalog())
      // reset puts the session catalog's current catalog back to hive_metastore after it was set
      // to spark_catalog without a check.
      manager.reset()
      assertEquals("hive_metastore", sessionCatalog.getCurrentCatalog())
    }
  }
}
