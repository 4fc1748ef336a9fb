/*
 * Spark commands that create, describe, list, alter and drop volumes in a managed catalog. Each
 * command's run first passes the identifier it was given through the session's managed catalog
 * session catalog by calling toQualified. It then calls the shared state's managedCatalog with the
 * catalog, schema and volume name taken from the qualified result. The calls to catalog.get and
 * schema.get throw if the qualified identifier lacks either part. Create, alter and drop return no
 * rows, describe returns one row, and show returns one row per volume.
 */
package com.nortevik.sql.managedcatalog.command

import java.net.URI

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.{SchemaIdentifier, VolumeIdentifier}
import org.apache.spark.sql.catalyst.catalog.CatalogUtils
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Attribute}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * Mixed into every volume command so that VolumeIdentifier and SchemaIdentifier values gain a
 * toQualified method while inside these commands.
 */
sealed trait VolumeCommand {
  /**
   * protected[this] keeps these implicit conversions visible only within the mixing command's own
   * members.
   */
  protected[this] implicit class QualifyVolumeIdentifier(volIdent: VolumeIdentifier) {
    def toQualified(sparkSession: SparkSession): VolumeIdentifier = {
      sparkSession.sessionState.managedCatalogSessionCatalog.qualifyIdentifier(volIdent)
    }
  }

  protected[this] implicit class QualifySchemaIdentifier(schemaIdent: SchemaIdentifier) {
    def toQualified(sparkSession: SparkSession): SchemaIdentifier = {
      sparkSession.sessionState.managedCatalogSessionCatalog.qualifyIdentifier(schemaIdent)
    }
  }
}


/**
 * Create a Volume.
 */
case class CreateVolumeCommand(
    volumeIdentifier: VolumeIdentifier,
    locationPath: Option[URI],
    comment: Option[String] = None,
    ifNotExists: Boolean = false)
  extends LeafRunnableCommand
  with IgnoreCachedData
  with VolumeCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The volume is qualified before createVolume so that the catalog and schema parts can be
    // unwrapped with get.
    val qualifiedVolumeIdent = volumeIdentifier.toQualified(sparkSession)
    sparkSession.sharedState.managedCatalog.createVolume(
      qualifiedVolumeIdent.catalog.get,
      qualifiedVolumeIdent.schema.get,
      qualifiedVolumeIdent.volName,
      locationPath,
      comment,
      ifNotExists)
    // Creation produces no result rows.
    Nil
  }
}


/**
 * DESCRIBE VOLUME
 */
case class DescribeVolumeCommand(volumeIdentifier: VolumeIdentifier)
  extends LeafRunnableCommand
  with IgnoreCachedData
  with VolumeCommand {

  /**
   * Column order here must match the field order of the Row built in run, and storage_location and
   * comment are the nullable ones because the volume's Option fields fill them.
   */
  override val output: Seq[Attribute] = {
    Seq(
      ("name", StringType, false),
      ("catalog", StringType, false),
      ("database", StringType, false),
      ("owner", StringType, false),
      ("storage_location", StringType, true),
      ("volume_type", StringType, false),
      ("comment", StringType, true)).map { case (name, dt, nullable) =>
      AttributeReference(name, dt, nullable)()
    }
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val qualifiedVolumeIdent = volumeIdentifier.toQualified(sparkSession)
    val result = sparkSession.sharedState.managedCatalog.getVolume(
      qualifiedVolumeIdent.catalog.get, qualifiedVolumeIdent.schema.get, qualifiedVolumeIdent.volName)

    // The storage location URI is turned into a string with CatalogUtils.URIToString, and the
    // volume type is reported by its name.
    Row(
      result.name,
      result.catalogName,
      result.schemaName,
      result.owner,
      result.storageLocation.map(CatalogUtils.URIToString),
      result.volumeType.name,
      result.comment
    ) :: Nil
  }
}

/**
 * SHOW VOLUMES
 */
case class ShowVolumesCommand(
    schemaIdentifier: Option[SchemaIdentifier],
    pattern: Option[String])
  extends LeafRunnableCommand
  with IgnoreCachedData
  with VolumeCommand {

  override val output: Seq[Attribute] = {
    Seq(
      ("database", StringType, false),
      ("volume_name", StringType, false)
    ).map { case (name, dt, nullable) =>
      AttributeReference(name, dt, nullable)()
    }
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // An explicit schema is qualified through the session catalog, while an omitted one falls back
    // to the session's current database and catalog.
    val qualifiedSchemaIdent = schemaIdentifier.map(_.toQualified(sparkSession)).getOrElse {
      getCurrentSchemaIdentifier(sparkSession)
    }

    // Only the catalog is unwrapped, and the schema goes through as an Option together with the
    // optional name pattern.
    val volumes = sparkSession.sharedState.managedCatalog.listVolumes(
      qualifiedSchemaIdent.catalog.get, qualifiedSchemaIdent.schema, pattern)

    // One row per volume: schema name and volume name.
    volumes.map(vol => Row(vol.schemaName, vol.name))
  }

  /**
   * Builds the identifier directly from the current database and current catalog, so it already
   * has both parts and is not passed through toQualified.
   */
  private def getCurrentSchemaIdentifier(sparkSession: SparkSession): SchemaIdentifier = {
    val sessionCatalog: ManagedCatalogSessionCatalog =
      sparkSession.sessionState.managedCatalogSessionCatalog

    SchemaIdentifier(sessionCatalog.getCurrentDatabase, Some(sessionCatalog.getCurrentCatalog))
  }
}

/**
 * Alter a volume.
 */
case class AlterVolumeCommand(
    volumeIdentifier: VolumeIdentifier,
    newVolumeIdentifier: Option[VolumeIdentifier] = None,
    newLocationPath: Option[URI] = None,
    newComment: Option[String] = None)
  extends LeafRunnableCommand
  with IgnoreCachedData
  with VolumeCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val qualifiedVolumeIdent = volumeIdentifier.toQualified(sparkSession)
    // The new identifier is qualified only when one was given, so a command that only changes
    // location or comment passes None for the new catalog, schema and name.
    val qualifiedNewVolIdentOpt = newVolumeIdentifier.map(_.toQualified(sparkSession))

    // Catalog, schema and name changes are passed as separate Options, alongside the new location
    // and comment.
    sparkSession.sharedState.managedCatalog.updateVolume(
      qualifiedVolumeIdent.catalog.get,
      qualifiedVolumeIdent.schema.get,
      qualifiedVolumeIdent.volName,
      qualifiedNewVolIdentOpt.flatMap(_.catalog),
      qualifiedNewVolIdentOpt.flatMap(_.schema),
      qualifiedNewVolIdentOpt.map(_.volName),
      newLocationPath,
      newComment,
      None)
    Nil
  }
}

/**
 * Drop a volume.
 */
case class DropVolumeCommand(
    volumeIdentifier: VolumeIdentifier,
    ifExists: Boolean = false)
  extends LeafRunnableCommand
  with IgnoreCachedData
  with VolumeCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val qualifiedVolumeIdent = volumeIdentifier.toQualified(sparkSession)

    // ifExists is passed through to dropVolume unchanged.
    sparkSession.sharedState.managedCatalog.dropVolume(
      qualifiedVolumeIdent.catalog.get,
      qualifiedVolumeIdent.schema.get,
      qualifiedVolumeIdent.volName,
      ifExists
    )
    Nil
  }
}
