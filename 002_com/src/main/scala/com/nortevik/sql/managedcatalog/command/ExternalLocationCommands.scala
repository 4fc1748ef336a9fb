package com.nortevik.sql.managedcatalog.command

import java.net.URI

import com.nortevik.sql.managedcatalog.ExternalLocationInfo

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.types.{LongType, StringType}

/**
 * A command on the external locations of the metastore, run by the catalog service.
 */
sealed trait ExternalLocationCommand extends ManagedCatalogCommand with IgnoreCachedData

/**
 * CREATE EXTERNAL LOCATION [IF NOT EXISTS] name URL url WITH (CREDENTIAL credential
 * [, ACCESS POINT accessPoint]) [COMMENT comment]
 */
case class CreateExternalLocationCommand(
    locationName: String,
    url: URI,
    credentialName: String,
    comment: Option[String],
    ifNotExists: Boolean,
    accessPoint: Option[String]) extends ExternalLocationCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).createExternalLocation(
      locationName, url, credentialName, comment, ifNotExists, accessPoint, None)
    Seq.empty[Row]
  }
}

/**
 * DROP EXTERNAL LOCATION [IF EXISTS] name [FORCE]
 */
case class DropExternalLocationCommand(locationName: String, ifExists: Boolean, force: Boolean)
  extends ExternalLocationCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).dropExternalLocation(locationName, ifExists, force)
    Seq.empty[Row]
  }
}

/**
 * ALTER EXTERNAL LOCATION name RENAME TO newName
 */
case class AlterExternalLocationNameCommand(locationName: String, newLocationName: String)
  extends ExternalLocationCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).updateExternalLocation(
      locationName, newLocationName = Some(newLocationName))
    Seq.empty[Row]
  }
}

/**
 * ALTER EXTERNAL LOCATION name SET URL url [FORCE]
 */
case class AlterExternalLocationUrlCommand(locationName: String, newUrl: URI, force: Boolean)
  extends ExternalLocationCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).updateExternalLocation(
      locationName, newUrl = Some(newUrl), force = force)
    Seq.empty[Row]
  }
}

/**
 * ALTER EXTERNAL LOCATION name SET STORAGE CREDENTIAL credential
 */
case class AlterExternalLocationCredentialCommand(locationName: String, newCredentialName: String)
  extends ExternalLocationCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).updateExternalLocation(
      locationName, newCredentialName = Some(newCredentialName))
    Seq.empty[Row]
  }
}

/**
 * The columns of an external location as DESCRIBE and SHOW EXTERNAL LOCATIONS list them, one row
 * a location.
 */
private[command] object ExternalLocationRows {
  val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)(),
    AttributeReference("url", StringType, nullable = false)(),
    AttributeReference("credential_name", StringType, nullable = false)(),
    AttributeReference("comment", StringType)(),
    AttributeReference("owner", StringType, nullable = false)(),
    AttributeReference("created_at", LongType, nullable = false)(),
    AttributeReference("created_by", StringType, nullable = false)(),
    AttributeReference("updated_at", LongType, nullable = false)(),
    AttributeReference("updated_by", StringType, nullable = false)()
  )

  def toRow(location: ExternalLocationInfo): Row = Row(
    location.name,
    location.url.toString,
    location.credentialName,
    location.comment.orNull,
    location.owner,
    location.createdAt,
    location.createdBy,
    location.updatedAt,
    location.updatedBy)
}

/**
 * DESCRIBE EXTERNAL LOCATION name
 */
case class DescribeExternalLocationCommand(locationName: String) extends ExternalLocationCommand {
  override val output: Seq[Attribute] = ExternalLocationRows.output

  override def run(sparkSession: SparkSession): Seq[Row] = {
    Seq(ExternalLocationRows.toRow(managedCatalog(sparkSession).getExternalLocation(locationName)))
  }
}

/**
 * SHOW EXTERNAL LOCATIONS: the locations whose names match the pattern, or all of them.
 */
case class ShowExternalLocationsCommand(pattern: Option[String]) extends ExternalLocationCommand {
  override val output: Seq[Attribute] = ExternalLocationRows.output

  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).listExternalLocations(pattern).map(ExternalLocationRows.toRow)
  }
}

/**
 * LIST url [WITH (CREDENTIAL credential)] [LIMIT maxResults]: the objects under a path of an
 * external location, one (path, name, size, modification_time) row each.
 */
case class ListObjectsInExternalLocationCommand(
    url: URI,
    credentialName: Option[String],
    maxResults: Option[Int]) extends ExternalLocationCommand {
  override val output: Seq[Attribute] = Seq(
    AttributeReference("path", StringType, nullable = false)(),
    AttributeReference("name", StringType, nullable = false)(),
    AttributeReference("size", LongType, nullable = false)(),
    AttributeReference("modification_time", LongType, nullable = false)()
  )

  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession)
      .listObjectsInExternalLocation(url, credentialName, maxResults)
      .map(file => Row(file.path, file.name, file.size, file.modificationTime))
  }
}
