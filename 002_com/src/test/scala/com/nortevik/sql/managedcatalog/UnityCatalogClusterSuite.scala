/*
 * Starts one cluster that enforces permissions and scopes credentials for file paths, and stops it
 * after all tests. base is that cluster's session, and spark is a wrapper made active for
 * commands. Commands are built as case classes and run directly on spark without the parser, while
 * SQL strings go through base. The credential tests register a path, either through a helper or
 * through the ResolveWithCredential rule, and then look up the SAM registry for that path and for
 * each operation. Each test that needs catalog state creates its own catalog.
 */
package com.nortevik.sql.managedcatalog

import java.nio.file.Files
import java.util.UUID

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.{DatabricksSQLConf, DatabricksStaticSQLConf}
import com.nortevik.sql.managedcatalog.command.{
  CreateVolumeCommand,
  RepairMetadataCommand,
  ShowVolumesCommand,
  SyncCommand,
  SyncTableToUnityCatalogCommand
}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.unity.{CredentialScopeSQLHelper, ExternalLocationSAM, Read, SAMRegistry,
  Write}
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{AnalysisException, Row, SaveMode, SparkSession,
  UnityCatalogTestSession}
import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier, VolumeIdentifier}
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.execution.datasources.{CreateTable => CreateDataSourceTable}
import org.apache.spark.sql.types.{IntegerType, StructType}

/**
 * A cluster of its own that runs Unity Catalog and enforces its permissions, over the in-memory
 * catalog service: the shared state picks the permission-enforcing managed catalog, and the
 * catalog commands reach the service through it. The cluster is stopped at the end; the other
 * suites start theirs again.
 */
@TestInstance(Lifecycle.PER_CLASS)
class UnityCatalogClusterSuite {

  private var base: SparkSession = _
  private var spark: SparkSession = _

  @BeforeAll
  def startCluster(): Unit = {
    // Enforces permissions and turns on credential scoping for the file scheme, so local temporary
    // directories can get scoped credentials.
    base = UnityCatalogTestSession.startCluster(
      "UnityCatalogClusterSuite",
      DatabricksStaticSQLConf.UNITY_CATALOG_ENFORCE_PERMISSIONS.key -> "true",
      DatabricksSparkConf.UnityCatalog.UNITY_CREDENTIAL_SCOPE_ENABLED.key -> "true",
      DatabricksSparkConf.UnityCatalog.CREDENTIAL_SCOPE_FILE_SCHEMES.key -> "file")
    // The commands below run against this wrapper, which is made active for code that looks up the
    // active session.
    spark = new UnityCatalogTestSession(base)
    SparkSession.setActiveSession(spark)
  }

  @AfterAll
  def stopCluster(): Unit = UnityCatalogTestSession.stopCluster()

  @Test
  def clusterRunsThePermissionEnforcingCatalog(): Unit = {
    // Both the flag on the shared state and the class of its managed catalog show that enforcement
    // is on.
    assertTrue(base.sharedState.unityCatalogEnforcePermissions)
    assertTrue(base.sharedState.managedCatalog.isInstanceOf[PermissionEnforcingManagedCatalog])
  }

  @Test
  def theClustersSessionsRefuseReflection(): Unit = {
    // The refusal comes from base.sql itself; no action is ever run on a result.
    val e = assertThrows(classOf[AnalysisException],
      () => base.sql("SELECT reflect('java.lang.Math', 'abs', -1)"))
    assertEquals("UC_COMMAND_NOT_SUPPORTED", e.getErrorClass)
  }

  @Test
  def createdVolumeIsListedInItsSchema(): Unit = {
    val catalog = UnityCatalogTestSession.createCatalog(base)
    val location = Files.createTempDirectory("uc-volume").toUri
    // Creates an external volume v at a temporary directory, in schema s of the new catalog.
    CreateVolumeCommand(VolumeIdentifier("v", Some("s"), Some(catalog)), Some(location))
      .run(spark)
    val rows = ShowVolumesCommand(Some(SchemaIdentifier("s", Some(catalog))), None).run(spark)
    // The listing returns one row per volume, holding its schema and its name.
    assertEquals(Seq(Row("s", "v")), rows)
  }

  @Test
  def repairingMetadataOfAHiveTableIsRefused(): Unit = {
    // t is never created, yet the error is SYNC_METADATA_NOT_SUPPORTED rather than a missing-table
    // error.
    val e = assertThrows(classOf[AnalysisException],
      () => RepairMetadataCommand(TableIdentifier("t", Some("default"), Some("hive_metastore")))
        .run(spark))
    assertEquals("SYNC_METADATA_NOT_SUPPORTED", e.getErrorClass)
  }

  @Test
  def syncNeedsABuiltInSourceAndAUnityCatalogDestination(): Unit = {
    val catalog = UnityCatalogTestSession.createCatalog(base)
    // With source and destination both in the same Unity Catalog catalog, the source catalog is
    // what gets rejected.
    val fromUnityCatalog = assertThrows(classOf[AnalysisException], () =>
      SyncTableToUnityCatalogCommand(TableIdentifier("t", Some("s"), Some(catalog)),
        TableIdentifier("t", Some("s"), Some(catalog)), dryRun = true).run(spark))
    assertEquals(SyncCommand.INVALID_SOURCE_CATALOG, fromUnityCatalog.getErrorClass)
    // With both in hive_metastore, the destination catalog is rejected. dryRun is true in both
    // cases.
    val toBuiltIn = assertThrows(classOf[AnalysisException], () =>
      SyncTableToUnityCatalogCommand(TableIdentifier("t", Some("default"), Some("hive_metastore")),
        TableIdentifier("t2", Some("default"), Some("hive_metastore")), dryRun = true).run(spark))
    assertEquals(SyncCommand.INVALID_DEST_CATALOG, toBuiltIn.getErrorClass)
  }

  @Test
  def storagePathsGetTheCredentialsTheCatalogServiceVends(): Unit = {
    // The file: prefix gives the path a scheme that credential scoping covers.
    val path = new Path("file:" + Files.createTempDirectory("ucs-path"))
    CredentialScopeSQLHelper.registerPathAccess(path)
    Seq(Read, Write).foreach { operation =>
      // The lookup uses the child f of the registered path, which shows that registration also
      // covers paths below it. _2 takes the SAM out of the returned pair.
      val sam = SAMRegistry.getSAMOpt(operation, new Path(path, "f")).map(_._2)
      assertTrue(sam.exists(_.isInstanceOf[ExternalLocationSAM]), sam.toString)
    }
  }

  /**
   * Builds, but does not run, a create plan for a Delta table s.t in the given catalog at the
   * given location. The extra properties go into ignoredProperties.
   */
  private def createTable(
      catalog: String,
      tableType: CatalogTableType,
      location: Path,
      properties: Map[String, String] = Map.empty): CreateDataSourceTable = CreateDataSourceTable(
    CatalogTable(
      identifier = TableIdentifier("t", Some("s"), Some(catalog)),
      tableType = tableType,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(location.toUri)),
      schema = new StructType().add("a", IntegerType),
      provider = Some("delta"),
      ignoredProperties = properties),
    SaveMode.ErrorIfExists,
    None)

  @Test
  def externalTablesOfUnityCatalogGetTheirLocationsCredentials(): Unit = {
    val location = new Path("file:" + Files.createTempDirectory("uc-external"))
    // Applying the rule to an external create registers credentials for the table's exact
    // location, for both read and write.
    new ResolveWithCredential(spark)(createTable(UnityCatalogTestSession.createCatalog(base), CatalogTableType.EXTERNAL, location))
    Seq(Read, Write).foreach { operation =>
      val sam = SAMRegistry.getSAMOpt(operation, location).map(_._2)
      assertTrue(sam.exists(_.isInstanceOf[ExternalLocationSAM]), sam.toString)
    }
  }

  @Test
  def managedTablesTakeNoCredential(): Unit = {
    val location = new Path("file:" + Files.createTempDirectory("uc-managed"))
    // The create is for a managed table that carries a storage credential name among its ignored
    // properties.
    val create = createTable(UnityCatalogTestSession.createCatalog(base), CatalogTableType.MANAGED, location,
      Map(ResolveWithCredential.PROP_STORAGE_CREDENTIAL_NAME -> "cred"))
    // The rule refuses this create when it is applied, before anything runs.
    val e = assertThrows(classOf[AnalysisException], () => new ResolveWithCredential(spark)(create))
    assertEquals("MANAGED_TABLE_WITH_CRED", e.getErrorClass)
  }

  @Test
  def eventLogOfAPipelineIsReadFromTheSchemaOfItsTables(): Unit = {
    val id = UUID.randomUUID()
    // Creates a pipeline under a random id in a new catalog, straight through the service client.
    val pipeline = base.sharedState.managedCatalogClient.createPipeline(
      PipelineId(id), UnityCatalogTestSession.createCatalog(base), false, None)
    // The event log is the table __event_log in the pipeline's materialization schema.
    val eventLog = s"${pipeline.materializationSchemaName}.__event_log"
    base.sql(s"CREATE TABLE $eventLog (message STRING) USING delta")
    // The cluster refuses the file names that the collection of file statistics reads.
    base.conf.set(DeltaSQLConf.DELTA_COLLECT_STATS.key, "false")
    // The event_log table function is enabled only for this test, and both settings are unset in
    // finally.
    base.conf.set(DatabricksSQLConf.DLT_EVENT_LOG_TVF_ENABLED.key, "true")
    try {
      base.sql(s"INSERT INTO $eventLog VALUES ('started')")
      // event_log takes the pipeline's id as a string and returns the row written to its table.
      assertEquals(Seq(Row("started")), base.sql(s"SELECT * FROM event_log('$id')").collect().toSeq)
    } finally {
      base.conf.unset(DeltaSQLConf.DELTA_COLLECT_STATS.key)
      base.conf.unset(DatabricksSQLConf.DLT_EVENT_LOG_TVF_ENABLED.key)
    }
  }
}
