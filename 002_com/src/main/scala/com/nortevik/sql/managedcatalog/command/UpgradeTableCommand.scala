package com.nortevik.sql.managedcatalog.command

import java.net.URI
import java.nio.file.Paths
import java.util.Locale

import com.nortevik.spark.util.{DbfsReflectionUtils, MetricDefinitions, TagDefinitions, UsageLogging}
import com.nortevik.sql.DatabricksStaticSQLConf.UNITY_CATALOG_EXTERNAL_LOCATION_SCHEMES
import com.nortevik.sql.managedcatalog.DataSourceFormat.fromName
import com.nortevik.sql.managedcatalog.{DataSourceFormat, ManagedCatalogErrors}
import com.nortevik.unity.UCSManager
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.catalyst.plans.logical.{IgnoreCachedData, LogicalPlan}
import org.apache.spark.sql.execution.command.{DDLUtils, LeafRunnableCommand}
import org.apache.spark.sql.execution.datasources.DataSource
import org.apache.spark.sql.execution.datasources.DataSourceEdge._
import org.apache.spark.sql.internal.SQLConf

/**
 * A command used to upgrade an External table registered in HMS to UC.
 * @param targetTable identifier of the UC table to be created.
 * @param sourceTable identifier of the HMS table to be upgraded.
 * @param ifNotExists if true, no error will be thrown in case the target table already exists.
 * @param copyLocation if true, the location of the source table will be copied to the destination.
 * @param location an optional custom location for the destination table.
 * @param copyProperties if true, the table properties on the source table will be copied to
 *                       the destination.
 */
case class UpgradeTableCommand(
    targetTable: TableIdentifier,
    sourceTable: TableIdentifier,
    ifNotExists: Boolean,
    copyLocation: Boolean,
    location: Option[URI],
    copyProperties: Boolean,
    additionalTargetTblProperties: Map[String, String] = Map.empty,
    isDryRun: Boolean,
    skipEligibilityChecks: Boolean)
    extends LogicalPlan with LeafRunnableCommand with IgnoreCachedData with UsageLogging {
  // Both identifiers need a catalog, because run reads them with get.
  assert(targetTable.catalog.isDefined && sourceTable.catalog.isDefined)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    assert(mcsc.isSessionCatalog(sourceTable.catalog.get))
    assert(!mcsc.isBuiltinCatalog(targetTable.catalog.get))
    // The source metadata is read inside a UCSManager scope that is closed once the read returns.
    val sourceMeta = UCSManager.create().runWithAndClose {
      mcsc.getTableMetadata(sourceTable)
    }
    val hadoopConf = sparkSession.sessionState.newHadoopConf()
    // With copyLocation set, any explicit location is ignored.
    val newLocation = if (copyLocation) {
      UpgradeTableCommand.resolveLocation(sourceMeta, hadoopConf)
    } else {
      location
    }
    if (!skipEligibilityChecks) {
      // DBFS root locations are never rejected on this path because false is passed. When
      // newLocation is None, the source table's own location is resolved and checked instead.
      UpgradeTableCommand.checkUpgradeEligibility(
        sparkSession, sourceTable, sourceMeta, false, newLocation)
    }
    // Build the new table
    val newProperties = if (copyProperties) {
      sourceMeta.properties
    } else {
      Map.empty[String, String]
    }
    val tblProperties = if (additionalTargetTblProperties.nonEmpty) {
      // On a key clash, the additional properties win over the copied ones, because ++ keeps the
      // right-hand value.
      newProperties ++ additionalTargetTblProperties
    } else {
      newProperties
    }
    val targetMeta = sourceMeta.copy(
      identifier = targetTable,
      storage = sourceMeta.storage.copy(locationUri = newLocation),
      provider = Some(UpgradeTableCommand.getUpgradedTableDatasourceName(sourceMeta)),
      properties = tblProperties
    )
    if (isDryRun) {
      // A dry run creates nothing and records no usage event.
      mcsc.createTableDryRun(targetMeta, ifNotExists)
    } else {
      mcsc.createTable(targetMeta, ifNotExists)
      recordEvent(MetricDefinitions.EVENT_UNITY_CATALOG_TABLE_UPGRADE,
        additionalTags = Map(
          TagDefinitions.TAG_TABLE_TYPE -> targetMeta.tableType.name,
          TagDefinitions.TAG_DATASOURCE -> targetMeta.provider.getOrElse(""),
          TagDefinitions.TAG_FILESYSTEM_SCHEME -> sourceMeta.location.getScheme
        )
      )
    }

    // The command returns no rows.
    Seq.empty
  }
}

object UpgradeTableCommand extends Logging {

  /**
   * Checks whether the location URI is a dbfs root location.
   */
  def isDbfsRootPath(resolvedDBFSRootOpt: Option[URI], location: URI): Boolean = {
    if (resolvedDBFSRootOpt.isEmpty) {
      return false
    }

    // Makes sure the root URI ends with a "/"
    val dbfsRootPath = if (resolvedDBFSRootOpt.get.toString.endsWith("/")) {
      resolvedDBFSRootOpt.get
    } else {
      new URI(resolvedDBFSRootOpt.get + "/")
    }

    // Schemes are lowercased, and a missing scheme becomes "", so DBFS:/a and dbfs:/a compare
    // equal.
    if (getScheme(dbfsRootPath) != getScheme(location)) return false
    // An authority is compared only when the root has one. A root without an authority matches a
    // location with any authority.
    if (dbfsRootPath.getAuthority != null &&
      dbfsRootPath.getAuthority != location.getAuthority) {
      return false
    }

    // Paths.startsWith compares whole path segments, so a root of /root/ matches /root/t but not
    // /root2/t. Both paths are normalized first, so /root/x/../t still counts as inside the root.
    Paths.get(location.normalize().getPath())
      .startsWith(Paths.get(dbfsRootPath.normalize().getPath()))
  }

  private def getScheme(uri: URI): String = {
    if (uri.getScheme == null) {
      return ""
    } else {
      return uri.getScheme.toLowerCase(Locale.ROOT)
    }
  }

  /**
   * Resolves the given `table` location by running it through the DBFS resolver.
   */
  def resolveLocation(table: CatalogTable, hadoopConf: Configuration): Option[URI] = {
    table.storage.locationUri.map { loc =>
      // If the resolver returns no path, the table is reported as not eligible rather than kept
      // with its unresolved location.
      DbfsReflectionUtils.resolveDbfsPath(loc, hadoopConf).getOrElse(
        throw ManagedCatalogErrors.tableNotEligibleForUpgrade("UNSUPPORTED_DBFS_LOC")
      )
    }
  }

  /**
   * Check whether the given table is eligible for upgrade
   * @param sparkSession Spark Session used to read the configuration
   * @param tableIdent Name Of the table
   * @param tableMeta The [[CatalogTable]] to be checked for upgrade
   * @param rejectDBFSRootTables If the upgrades of DBFS root tables should be disallowed
   * @param locationOpt Optional resolved location URI.
   *                    This is to avoid the redundant DBFS resolution.
   * Throws an error if the table is not eligible for upgrade.
   */
  def checkUpgradeEligibility(
      sparkSession: SparkSession,
      tableIdent: TableIdentifier,
      tableMeta: CatalogTable,
      rejectDBFSRootTables: Boolean,
      locationOpt: Option[URI] = None): Unit = {
    val hadoopConf = sparkSession.sessionState.newHadoopConf()
    // A table with no location skips all location checks. Resolving the location can throw
    // UNSUPPORTED_DBFS_LOC.
    locationOpt.orElse(resolveLocation(tableMeta, hadoopConf)).foreach { location =>
      // check location related eligibility
      checkLocationUpgradeEligibility(
        location, hadoopConf, rejectDBFSRootTables, tableIdent, sparkSession)
    }
    // Table metadata specific eligibility.
    checkMetadataUpgradeEligibility(tableMeta)
  }

  def getUpgradedTableDatasourceName(tableMeta: CatalogTable): String = {
    fromName(
      DataSource.lookupDataSourceShortName(
        tableMeta.provider.get,
        SQLConf.get)
    ).name
  }

  /**
   * Check if the table metadata is eligible for upgrade.
   */
  private def checkMetadataUpgradeEligibility(tableMeta: CatalogTable): Unit = {
    if (tableMeta.tableType != CatalogTableType.EXTERNAL) {
      throw ManagedCatalogErrors.tableNotEligibleForUpgrade("NOT_EXTERNAL")
    }

    // Providers are assumed to be defined here. The HIVE_PROVIDER test is a substring match on the
    // raw provider name.
    val provider = tableMeta.provider.get
    if (provider.contains(DDLUtils.HIVE_PROVIDER)) {
      throw ManagedCatalogErrors.tableNotEligibleForUpgrade("HIVE_SERDE")
    }
    // The provider is mapped to its short name and format before the lookup, so aliases of an
    // upgradable format pass.
    if (!DataSourceFormat.UPGRADABLE_FORMATS.contains(getUpgradedTableDatasourceName(tableMeta))) {
      throw ManagedCatalogErrors.tableNotEligibleForUpgrade(
        "UNSUPPORTED_PROVIDER", Map("provider" -> provider)
      )
    }

    if (tableMeta.bucketSpec.isDefined) {
      throw ManagedCatalogErrors.tableNotEligibleForUpgrade("BUCKETED_TABLE")
    }
  }

  private def checkLocationUpgradeEligibility(
      location: URI,
      hadoopConf: Configuration,
      rejectDBFSRootTables: Boolean,
      sourceTable: TableIdentifier,
      sparkSession: SparkSession): Unit = {
    // Verify the table location is of supported schemes
    val supportedSchemes =
      sparkSession.sparkContext.getConf.get(UNITY_CATALOG_EXTERNAL_LOCATION_SCHEMES)
    // The scheme is compared as is, without the lowercasing that getScheme applies.
    if (!supportedSchemes.contains(location.getScheme)) {
      throw ManagedCatalogErrors.tableNotEligibleForUpgrade(
        "UNSUPPORTED_FILE_SCHEME", Map("scheme" -> location.getScheme))
    }

    // Do not allow upgrade of DBFS ROOT tables if rejectDBFSRootTables is set.
    val dbfsRootPathOpt = DbfsReflectionUtils.resolveDbfsPath(new URI("dbfs:///"), hadoopConf)
    if (rejectDBFSRootTables && isDbfsRootPath(dbfsRootPathOpt, location)) {
      log.error(s"Cannot upgraded table ${sourceTable.quotedString} since its " +
        s"location $location is withing the DBFS root location ${dbfsRootPathOpt.get}")
      throw ManagedCatalogErrors.tableNotEligibleForUpgrade("DBFS_ROOT_LOCATION")
    }
  }
}
