/*
 * Tests the predictive optimization commands for a catalog, a schema and a table. A plain runtime
 * session without the maintenance conf gets each command refused with one fixed message. The other
 * tests put a recording managed catalog under a test session that has the conf on and main as its
 * current catalog, run one command, and read back what the catalog was asked to change. That is a
 * catalog change, a whole schema definition, or a table with its identifier and dry-run flag. A
 * schema of the built-in catalog is checked instead in the session's own catalog.
 */
package com.nortevik.sql.managedcatalog.command

import java.net.URI

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.managedcatalog.{
  AutoMaintenanceFlag,
  CatalogChange,
  ExceptionManagedCatalog,
  GetTableOptions,
  InMemoryManagedCatalogClient,
  UpdatePredictiveOptimization
}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, ManagedCatalogTestSession, SparkSession}
import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.catalog.{
  CatalogDatabase,
  CatalogDatabaseEdge,
  CatalogMetadata,
  CatalogStorageFormat,
  CatalogTable,
  CatalogTableType
}
import org.apache.spark.sql.catalyst.catalog.CatalogDatabaseEdge.CatalogDatabaseEdgeOps
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.types.StructType

/**
 * ALTER CATALOG/SCHEMA/TABLE ... PREDICTIVE OPTIMIZATION: refused unless the maintenance service
 * is on; otherwise the flag the user gave goes to the catalog, the schema or the table.
 */
class PredictiveOptimizationCommandsSuite {

  /**
   * The flag value every test sends; the assertions compare what arrives with it by equality.
   */
  private val enable = AutoMaintenanceFlag("ENABLE")

  /** The managed catalog of a cluster without Unity Catalog, recording the changes it gets. */
  private class RecordingManagedCatalog extends ExceptionManagedCatalog(
      new InMemoryManagedCatalogClient) {
    /**
     * Holds the calls in arrival order: a (catalog, change) pair, a schema, or an (identifier,
     * table, dryRun) triple, so each test can match one element by its shape.
     */
    val changes = ArrayBuffer[Any]()

    override def updateCatalog(catalogName: String, change: CatalogChange): CatalogMetadata = {
      changes += ((catalogName, change))
      // The result is null because no test reads it.
      null
    }

    override def getSchemaMetadata(ct: String, sc: String): CatalogDatabase =
      // Any schema asked for has this description and property, so the test can see that they
      // survive the alteration.
      CatalogDatabaseEdge(sc, "a schema", new URI("file:/tmp/s"), Map("k" -> "v"), Some(ct))

    override def alterSchema(scDefinition: CatalogDatabase): Unit = changes += scDefinition

    override def getTableRawMetadata(
        tableIdent: TableIdentifier,
        getTableOptions: Option[GetTableOptions]): CatalogTable =
      // Gives an external delta table with one int column for any identifier, so the table command
      // has metadata to copy with the flag set.
      CatalogTable(tableIdent, CatalogTableType.EXTERNAL, CatalogStorageFormat.empty,
        new StructType().add("a", "int"), Some("delta"))

    override def alterTable(identifier: TableIdentifier, table: CatalogTable, dryRun: Boolean)
        : Unit = changes += ((identifier, table, dryRun))
  }

  /** A session over the recording managed catalog, with the maintenance service on. */
  private def sessionWithMaintenance(catalog: RecordingManagedCatalog): SparkSession = {
    val spark = new ManagedCatalogTestSession(catalog)
    // Turns on the maintenance conf; without it each command throws the message checked in the
    // first test.
    spark.sessionState.conf.setConf(DatabricksStaticSQLConf.MAC_ENABLED, true)
    // Gives unqualified schema and table names the catalog main, which the schema and table tests
    // expect.
    spark.sessionState.managedCatalogSessionCatalog.setCurrentCatalogWithoutCheck("main")
    SparkSession.setActiveSession(spark)
    spark
  }

  @Test
  def predictiveOptimizationNeedsTheMaintenanceService(): Unit = {
    // No maintenance conf is set on this session, so the flag stays off.
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("PredictiveOptimizationCommandsSuite")
      .set("spark.ui.enabled", "false"))
    Seq(
      AlterCatalogPredictiveOptimizationCommand("main", enable),
      AlterSchemaPredictiveOptimizationCommand(SchemaIdentifier("s", Some("main")), enable),
      AlterTablePredictiveOptimizationCommand(TableIdentifier("t"), enable)
    ).foreach { command =>
      // All three commands fail with the same exception and message.
      val e = assertThrows(classOf[UnsupportedOperationException], () => command.run(spark))
      assertEquals("Altering predictive optimization via SQL is not enabled.", e.getMessage)
    }
  }

  @Test
  def theFlagGoesToTheCatalog(): Unit = {
    val catalog = new RecordingManagedCatalog
    val spark = sessionWithMaintenance(catalog)
    // The command returns no rows and passes the catalog name through as given, with the flag
    // wrapped in an UpdatePredictiveOptimization change.
    assertEquals(Nil, AlterCatalogPredictiveOptimizationCommand("c", enable).run(spark))
    assertEquals(Seq(("c", UpdatePredictiveOptimization(enable))), catalog.changes.toSeq)
  }

  @Test
  def theFlagIsSetOnTheSchemaOfTheCurrentCatalog(): Unit = {
    val catalog = new RecordingManagedCatalog
    val spark = sessionWithMaintenance(catalog)
    // The schema name has no catalog, so the current catalog main is filled in.
    AlterSchemaPredictiveOptimizationCommand(SchemaIdentifier("s", None), enable).run(spark)
    // There must be exactly one change and it must be a schema; otherwise the pattern throws.
    val Seq(altered: CatalogDatabase) = catalog.changes.toSeq
    assertEquals(("s", Some("main"), Some(enable)),
      (altered.name, altered.catalogName, altered.enableAutoMaintenance))
    // The rest of the schema is kept.
    assertEquals(("a schema", Some("v")), (altered.description, altered.properties.get("k")))
  }

  @Test
  def aSchemaOfTheBuiltInCatalogIsAlteredThere(): Unit = {
    val spark = sessionWithMaintenance(new RecordingManagedCatalog)
    val sessionCatalog = spark.sessionState.catalog
    // Creates the schema in the session's built-in catalog; ignoreIfExists keeps the test from
    // failing if the schema is already there.
    sessionCatalog.createDatabase(CatalogDatabase(
      "po_schema", "", new URI("file:/tmp/po_schema"), Map.empty), ignoreIfExists = true)
    AlterSchemaPredictiveOptimizationCommand(
      SchemaIdentifier("po_schema", Some("hive_metastore")), enable).run(spark)
    // The flag is read back from the session catalog.
    assertEquals(Some(enable),
      sessionCatalog.getDatabaseMetadata("po_schema").enableAutoMaintenance)
  }

  @Test
  def theFlagIsSetOnTheQualifiedTable(): Unit = {
    val catalog = new RecordingManagedCatalog
    val spark = sessionWithMaintenance(catalog)
    AlterTablePredictiveOptimizationCommand(TableIdentifier("t", Some("s")), enable).run(spark)
    // There must be exactly one change, and it must be the table triple.
    val Seq((identifier: TableIdentifier, table: CatalogTable, dryRun)) = catalog.changes.toSeq
    // The schema-qualified name has the current catalog main added.
    assertEquals(TableIdentifier("t", Some("s"), Some("main")), identifier)
    assertEquals(Some(enable), table.enableAutoMaintenance)
    // The provider comes from the fetched metadata, which shows that the rest of the table is
    // kept.
    assertEquals(Some("delta"), table.provider)
    // The command asks for a real alteration, not a dry run.
    assertEquals(false, dryRun)
  }
}
