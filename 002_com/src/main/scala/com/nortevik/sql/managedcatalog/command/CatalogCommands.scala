package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.managedcatalog.UpdateComment

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogMetadata
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.types.StringType

/**
 * A command on a catalog of the managed catalog, run by the catalog service.
 */
sealed trait CatalogCommand extends ManagedCatalogCommand with IgnoreCachedData

/**
 * CREATE CATALOG [IF NOT EXISTS] name [USING SHARE provider.share] [MANAGED LOCATION url]
 * [COMMENT comment]
 */
case class CreateCatalogCommand(
    catalog: CatalogMetadata,
    providerName: Option[String],
    shareName: Option[String],
    ifNotExists: Boolean) extends CatalogCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).createCatalog(catalog, providerName, shareName, ifNotExists)
    Seq.empty[Row]
  }
}

/**
 * DROP CATALOG [IF EXISTS] name [CASCADE]
 */
case class DropCatalogCommand(catalogName: String, ifExists: Boolean, cascade: Boolean)
  extends CatalogCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).dropCatalog(catalogName, ifExists, cascade)
    Seq.empty[Row]
  }
}

/**
 * COMMENT ON CATALOG name IS comment
 */
case class CommentOnCatalogCommand(catalogName: String, comment: String) extends CatalogCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).updateCatalog(catalogName, UpdateComment(comment))
    Seq.empty[Row]
  }
}

/**
 * DESCRIBE CATALOG [EXTENDED] name: one (info_name, info_value) row for each field of the
 * catalog; EXTENDED adds its type, storage and history.
 */
case class DescribeCatalogCommand(catalogName: String, isExtended: Boolean)
  extends CatalogCommand {

  override def output: Seq[Attribute] = Seq(
    AttributeReference("info_name", StringType, nullable = false)(),
    AttributeReference("info_value", StringType, nullable = false)()
  )

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val catalog = managedCatalog(sparkSession).getCatalogMetadata(catalogName)
    val rows = Seq(
      "Catalog Name" -> catalog.name,
      "Comment" -> catalog.description,
      "Owner" -> catalog.owner.getOrElse(""))
    val extendedRows = if (isExtended) {
      Seq(
        "Catalog Type" -> catalog.catalogType.map(_.name).getOrElse(""),
        "Storage Root" -> catalog.storageRoot.map(_.toString).getOrElse(""),
        "Storage Location" -> catalog.storageLocation.map(_.toString).getOrElse(""),
        "Created By" -> catalog.createdBy.getOrElse(""),
        "Created At" -> catalog.createTime.map(_.toString).getOrElse(""),
        "Updated By" -> catalog.updatedBy.getOrElse(""),
        "Updated At" -> catalog.updateTime.map(_.toString).getOrElse(""))
    } else {
      Nil
    }
    (rows ++ extendedRows).map { case (name, value) => Row(name, value) }
  }
}
