/*
 * Tests the upgrade of a Hive metastore external table into the managed catalog. The root-path
 * helper is checked on URIs alone. The eligibility check runs against a runtime session and throws
 * an AnalysisException whose error class names the reason. The last test puts a source table in
 * the session catalog, runs the command as a dry run over a managed catalog that records create
 * calls, and checks the table it was asked to create.
 */
package com.nortevik.sql.managedcatalog.command

import java.net.URI

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.managedcatalog.{ExceptionManagedCatalog, InMemoryManagedCatalogClient}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, ManagedCatalogTestSession,
  SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogStorageFormat, CatalogTable,
  CatalogTableType}
import org.apache.spark.sql.types.StructType

/**
 * Upgrade of an external table of the Hive metastore to the managed catalog: which tables are
 * eligible, and the table the managed catalog is asked to create.
 */
class UpgradeTableCommandSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("UpgradeTableCommandSuite")
    .set("spark.ui.enabled", "false"))

  /**
   * Builds table t in schema s of hive_metastore with one int column and property p=1; the
   * defaults make an eligible external parquet table, so each case changes one thing.
   */
  private def table(
      location: String,
      provider: String = "parquet",
      tableType: CatalogTableType = CatalogTableType.EXTERNAL): CatalogTable =
    CatalogTable(TableIdentifier("t", Some("s"), Some("hive_metastore")), tableType,
      CatalogStorageFormat.empty.copy(locationUri = Some(new URI(location))),
      new StructType().add("a", "int"), Some(provider), properties = Map("p" -> "1"))

  /**
   * Runs the check with DBFS-root rejection on and returns the error class; the test fails if the
   * check passes.
   */
  private def ineligibility(spark: SparkSession, meta: CatalogTable): String = {
    val e = assertThrows(classOf[AnalysisException], () =>
      UpgradeTableCommand.checkUpgradeEligibility(spark, meta.identifier, meta, true))
    e.getErrorClass
  }

  @Test
  def dbfsRootPaths(): Unit = {
    val root = Some(new URI("dbfs:/root"))
    // The path is under the root, so the result is true.
    assertTrue(UpgradeTableCommand.isDbfsRootPath(root, new URI("dbfs:/root/t")))
    // root2 only shares the text prefix, not a path segment, so the result is false.
    assertFalse(UpgradeTableCommand.isDbfsRootPath(root, new URI("dbfs:/root2/t")))
    // The upper-case scheme and the .. segment still give true: the scheme is matched without
    // case, and /root/x/../t normalizes to /root/t.
    assertTrue(UpgradeTableCommand.isDbfsRootPath(root, new URI("DBFS:/root/x/../t")))
    // The same path under another scheme is not a root path.
    assertFalse(UpgradeTableCommand.isDbfsRootPath(root, new URI("s3://b/root/t")))
    // The authorities a and b differ, so the result is false.
    assertFalse(UpgradeTableCommand.isDbfsRootPath(
      Some(new URI("dbfs://a/root")), new URI("dbfs://b/root/t")))
    // With no root known, no path counts as a root path.
    assertFalse(UpgradeTableCommand.isDbfsRootPath(None, new URI("dbfs:/root/t")))
  }

  @Test
  def onlyExternalTablesOfUpgradableFormatsAtStorageLocationsAreEligible(): Unit = {
    val spark = session()
    // The default table passes without throwing, and that is all this call checks.
    UpgradeTableCommand.checkUpgradeEligibility(
      spark, TableIdentifier("t"), table("s3://bucket/t"), rejectDBFSRootTables = true)
    assertEquals("UPGRADE_NOT_SUPPORTED.NOT_EXTERNAL",
      ineligibility(spark, table("s3://bucket/t", tableType = CatalogTableType.MANAGED)))
    // Provider hive is refused as a serde table, and jdbc as an unsupported provider.
    assertEquals("UPGRADE_NOT_SUPPORTED.HIVE_SERDE", ineligibility(spark, table("s3://b/t", "hive")))
    assertEquals("UPGRADE_NOT_SUPPORTED.UNSUPPORTED_PROVIDER",
      ineligibility(spark, table("s3://b/t", "jdbc")))
    assertEquals("UPGRADE_NOT_SUPPORTED.BUCKETED_TABLE", ineligibility(spark,
      table("s3://b/t").copy(bucketSpec = Some(BucketSpec(2, Seq("a"), Nil)))))
    assertEquals("UPGRADE_NOT_SUPPORTED.UNSUPPORTED_FILE_SCHEME",
      ineligibility(spark, table("file:/tmp/t")))
    // A DBFS location that no DBFS file system resolves.
    assertEquals("UPGRADE_NOT_SUPPORTED.UNSUPPORTED_DBFS_LOC",
      ineligibility(spark, table("dbfs:/tmp/t")))
  }

  @Test
  def aDryRunAsksTheManagedCatalogToValidateTheUpgradedTable(): Unit = {
    // Each createTable call as (table, ignoreIfExists, dryRun); validateLocation is not kept.
    val created = ArrayBuffer[(CatalogTable, Boolean, Boolean)]()
    val spark = new ManagedCatalogTestSession(
      new ExceptionManagedCatalog(new InMemoryManagedCatalogClient) {
        override def createTable(
            table: CatalogTable,
            ignoreIfExists: Boolean,
            validateLocation: Boolean,
            dryRun: Boolean): Unit = created += ((table, ignoreIfExists, dryRun))
      })
    // The provider is given by its full class name, to check that the target gets the short name.
    val source = table("s3://bucket/src", "org.apache.spark.sql.parquet")
    spark.sessionState.catalog.createDatabase(
      org.apache.spark.sql.catalyst.catalog.CatalogDatabase(
        "s", "", new URI("file:/tmp/upgrade_s"), Map.empty), ignoreIfExists = true)
    // The source is stored as s.t in the session catalog, where the command finds it as
    // hive_metastore.s.t.
    spark.sessionState.catalog.createTable(source.copy(identifier = TableIdentifier("t", Some("s"))),
      ignoreIfExists = true, validateLocation = false)

    // Target main.s2.t2 from hive_metastore.s.t, keeping the source location but not its
    // properties, adding one property, as a dry run.
    UpgradeTableCommand(TableIdentifier("t2", Some("s2"), Some("main")),
      TableIdentifier("t", Some("s"), Some("hive_metastore")), ifNotExists = true,
      copyLocation = true, location = None, copyProperties = false,
      additionalTargetTblProperties = Map("upgraded_from" -> "hive_metastore.s.t"),
      isDryRun = true, skipEligibilityChecks = false).run(spark)

    // There must be exactly one create call.
    val Seq((target, ifNotExists, dryRun)) = created.toSeq
    assertEquals(TableIdentifier("t2", Some("s2"), Some("main")), target.identifier)
    // With copyLocation set, the source URI is carried over.
    assertEquals(Some(new URI("s3://bucket/src")), target.storage.locationUri)
    // The provider by its short name; only the additional properties, as the source's are not
    // copied.
    assertEquals(Some("parquet"), target.provider)
    assertEquals(Map("upgraded_from" -> "hive_metastore.s.t"), target.properties)
    // ifNotExists and the dry-run flag reach the managed catalog unchanged.
    assertEquals((true, true), (ifNotExists, dryRun))
  }
}
