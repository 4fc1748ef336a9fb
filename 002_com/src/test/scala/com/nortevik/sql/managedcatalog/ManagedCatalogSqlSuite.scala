/*
 * Runs SQL end to end on one cluster that every test in the class shares. The per-class lifecycle
 * lets startCluster and stopCluster be instance methods that run once, before and after all tests.
 * Each test makes its own catalog through UnityCatalogTestSession.createCatalog, so the fixed
 * names s and t never clash between tests. newTable adds a table of rows 1 and 2, and rows
 * collects a query sorted by its first column. Some tests check the service's state through the
 * shared state's managed catalog client instead of through SQL.
 */
package com.nortevik.sql.managedcatalog

import java.nio.file.Files

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.{DatabricksSQLConf, DatabricksStaticSQLConf}
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.{AnalysisException, Row, SparkSession, UnityCatalogTestSession}
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * SQL on the schemas and tables (mostly of the table format) in the catalogs of the managed
 * catalog, on a cluster of its own that runs Unity Catalog over the in-memory catalog service,
 * with the format's V2 catalog.
 * The session's current catalog stays the built-in one, so each name carries its catalog.
 */
@TestInstance(Lifecycle.PER_CLASS)
class ManagedCatalogSqlSuite {

  /**
   * Set by startCluster and stays null until then.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startCluster(): Unit = {
    // Turns on the format's V2 catalog and the SYNC command, and lists file among the external
    // location schemes so that local temporary paths qualify.
    spark = UnityCatalogTestSession.startCluster("ManagedCatalogSqlSuite",
      DatabricksSQLConf.DELTA_CATALOG_ENABLED.key -> "true",
      // The cluster refuses the file names that the collection of file statistics reads.
      DeltaSQLConf.DELTA_COLLECT_STATS.key -> "false",
      DatabricksSQLConf.UNITY_CATALOG_SYNC_COMMAND_ENABLED.key -> "true",
      DatabricksStaticSQLConf.UNITY_CATALOG_EXTERNAL_LOCATION_SCHEMES.key -> "file")
  }

  @AfterAll
  def stopCluster(): Unit = UnityCatalogTestSession.stopCluster()

  /** A table `t` of the format, with rows 1 and 2, in a new catalog: its name. */
  private def newTable(): String = {
    // Schema s is not created here, so the new catalog is expected to hold it already. The table
    // name s.t can be fixed because the catalog is new on every call.
    val catalog = UnityCatalogTestSession.createCatalog(spark)
    spark.sql(s"CREATE TABLE $catalog.s.t (id INT) USING delta")
    spark.sql(s"INSERT INTO $catalog.s.t VALUES (1), (2)")
    s"$catalog.s.t"
  }

  /**
   * Reads the first column as an int to sort, so this only suits queries whose first column is an
   * integer. The sort makes the comparison independent of scan order.
   */
  private def rows(query: String): Seq[Row] = spark.sql(query).collect().toSeq.sortBy(_.getInt(0))

  @Test
  def aManagedTableOfACatalogIsCreatedUnderItsStorageAndRead(): Unit = {
    val name = newTable()
    assertEquals(Seq(Row(1), Row(2)), rows(s"SELECT * FROM $name"))
    // Splits the returned three-part name back into catalog, schema and table to build the
    // identifier for the session catalog.
    val Array(catalog, schema, table) = name.split('.')
    val entry = spark.sessionState.catalog
      .getTableMetadata(TableIdentifier(table, Some(schema), Some(catalog)))
    assertEquals("delta", entry.provider.get)
    // A managed table's location has a tables directory in its path. The full location is passed
    // as the failure message.
    assertTrue(entry.location.getPath.contains("/tables/"), entry.location.toString)
  }

  @Test
  def aDeleteFromATableOfACatalogRewritesItsFiles(): Unit = {
    val name = newTable()
    spark.sql(s"DELETE FROM $name WHERE id = 1")
    assertEquals(Seq(Row(2)), rows(s"SELECT * FROM $name"))
  }

  @Test
  def aDeepCloneOfATableOfACatalogCopiesItsRows(): Unit = {
    val name = newTable()
    // The clone's name is the source's name with _clone appended, so it lands in the same catalog
    // and schema.
    spark.sql(s"CREATE TABLE ${name}_clone DEEP CLONE $name")
    assertEquals(Seq(Row(1), Row(2)), rows(s"SELECT * FROM ${name}_clone"))
  }

  @Test
  def aPathNameReadsTheTableInItsDirectory(): Unit = {
    val Array(catalog, schema, table) = newTable().split('.')
    val location = spark.sessionState.catalog
      .getTableMetadata(TableIdentifier(table, Some(schema), Some(catalog))).location
    // Reading through delta.`path` goes to the directory instead of the catalog entry and still
    // sees both rows.
    assertEquals(Seq(Row(1), Row(2)), rows(s"SELECT * FROM delta.`$location`"))
  }

  @Test
  def aDroppedTableLeavesItsSchemaForTheDroppedTables(): Unit = {
    val Array(catalog, schema, table) = newTable().split('.')
    spark.sql(s"DROP TABLE $catalog.$schema.$table")
    val client = spark.sharedState.managedCatalogClient
    // The pattern * matches every table, so an empty list means nothing is left. With no filter,
    // the deleted-table listing still names the dropped table.
    assertEquals(Nil, client.listTables(catalog, schema, "*"))
    assertEquals(Seq(table), client.listDeletedTables(catalog, schema, None).map(_.name))
  }

  @Test
  def showTablesListsTheTablesOfASchemaOfACatalog(): Unit = {
    val Array(catalog, schema, table) = newTable().split('.')
    // SHOW TABLES returns the schema, the table name and the temporary flag, which is false for a
    // catalog table.
    assertEquals(Seq(Row(schema, table, false)),
      spark.sql(s"SHOW TABLES IN $catalog.$schema").collect().toSeq)
  }

  @Test
  def schemasOfACatalogAreCreatedListedAndDroppedInIt(): Unit = {
    val catalog = UnityCatalogTestSession.createCatalog(spark)
    spark.sql(s"CREATE SCHEMA $catalog.sx")
    // The new catalog already holds s, so the listing shows s and sx. The rows are sorted by name
    // before comparing.
    assertEquals(Seq(Row("s"), Row("sx")),
      spark.sql(s"SHOW SCHEMAS IN $catalog").collect().toSeq.sortBy(_.getString(0)))
    // A bare schema name is looked up in the current, built-in catalog, where sx does not exist.
    assertFalse(spark.sessionState.catalog.databaseExists("sx"))
    spark.sql(s"DROP SCHEMA $catalog.sx")
    assertEquals(Seq(Row("s")), spark.sql(s"SHOW SCHEMAS IN $catalog").collect().toSeq)
  }

  @Test
  def tablesOfOtherFormatsAndOfTheFormatWithoutItsCatalogAreWrittenAndRead(): Unit = {
    val catalog = UnityCatalogTestSession.createCatalog(spark)
    spark.sql(s"CREATE TABLE $catalog.s.p (id INT) USING parquet")
    spark.sql(s"INSERT INTO $catalog.s.p VALUES (1), (2)")
    assertEquals(Seq(Row(1), Row(2)), rows(s"SELECT * FROM $catalog.s.p"))
    // With the format's V2 catalog off, a table of the format is still written and read in the
    // catalog. The finally block turns the setting back on so later tests run with it.
    spark.conf.set(DatabricksSQLConf.DELTA_CATALOG_ENABLED.key, "false")
    try {
      spark.sql(s"CREATE TABLE $catalog.s.t (id INT) USING delta")
      spark.sql(s"INSERT INTO $catalog.s.t VALUES (3)")
      assertEquals(Seq(Row(3)), rows(s"SELECT * FROM $catalog.s.t"))
    } finally {
      spark.conf.set(DatabricksSQLConf.DELTA_CATALOG_ENABLED.key, "true")
    }
    // The source of a clone is found in its catalog, whose tables are not cloned shallowly.
    val e = assertThrows(classOf[AnalysisException],
      () => spark.sql(s"CREATE TABLE $catalog.s.c SHALLOW CLONE $catalog.s.t"))
    // The refusal is identified by its error class, not by its message.
    assertEquals("UC_COMMAND_NOT_SUPPORTED", e.getErrorClass)
  }

  @Test
  def tagsOfATableAndOfItsColumnsAreSetAndUnset(): Unit = {
    val name = newTable()
    // These statements have no assertions; the test passes if each set and unset runs without
    // throwing.
    spark.sql(s"ALTER TABLE $name SET TAGS ('a', 'b')")
    spark.sql(s"ALTER TABLE $name UNSET TAGS ('a')")
    spark.sql(s"ALTER TABLE $name ALTER COLUMN id SET TAGS ('pii')")
    spark.sql(s"ALTER TABLE $name ALTER COLUMN id UNSET TAGS ('pii')")
  }

  @Test
  def aDryRunOfSyncValidatesTheUpgradeOfAHiveTable(): Unit = {
    val catalog = UnityCatalogTestSession.createCatalog(spark)
    val location = Files.createTempDirectory("sync-source").toUri
    // The source is a parquet table at an explicit location in the built-in catalog's default
    // schema.
    spark.sql(s"CREATE TABLE default.sync_source (a INT) USING parquet LOCATION '$location'")
    // One row comes back for the one table, and column 6 of that row holds the status.
    val status = spark.sql(
      s"SYNC TABLE $catalog.s.sync_source FROM hive_metastore.default.sync_source DRY RUN")
      .collect().map(_.getString(6)).toSeq
    assertEquals(Seq("DRY_RUN_SUCCESS"), status)
    // The dry run leaves no table behind in the service.
    assertFalse(spark.sharedState.managedCatalogClient.tableExists(catalog, "s", "sync_source"))
  }
}
