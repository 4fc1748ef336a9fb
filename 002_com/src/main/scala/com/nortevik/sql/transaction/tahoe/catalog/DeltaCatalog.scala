package com.nortevik.sql.transaction.tahoe.catalog

import java.util

import scala.collection.JavaConverters._

import com.nortevik.sql.StreamingTable
import com.nortevik.sql.transaction.tahoe.{DeltaTableIdentifier, DeltaTableUtils}
import com.nortevik.sql.transaction.tahoe.commands.CreateDeltaTableCommand
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType,
  CatalogUtils}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.connector.catalog.{DelegatingCatalogExtension, Identifier, Table,
  TableCatalog, V1TableEdge}
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.StructType

/**
 * The V2 session catalog for tables of the table format. It delegates to the session catalog
 * given by [[setDelegateCatalog]]; a table of the format, in the catalog or named by its
 * directory (delta.`/data/t`), is loaded as its [[DeltaTableV2]] (a streaming table as its
 * [[StreamingTable]] over the one of its backing table), and created by the format's
 * create command, which commits its schema as the first version of its log (at the catalog's
 * default location for a table without one) and registers it.
 */
class DeltaCatalog extends DelegatingCatalogExtension {

  private def spark: SparkSession = SparkSession.active

  /** The properties that a V2 create passes besides the table's own. */
  private val reservedProperties = Seq(TableCatalog.PROP_COMMENT, TableCatalog.PROP_LOCATION,
    TableCatalog.PROP_PROVIDER, TableCatalog.PROP_OWNER, TableCatalog.PROP_EXTERNAL,
    TableCatalog.PROP_IS_MANAGED_LOCATION)

  override def loadTable(ident: Identifier): Table = {
    val name = TableIdentifier(ident.name, ident.namespace.lastOption)
    if (DeltaTableIdentifier.isDeltaPath(spark, name)) {
      DeltaTableV2(spark, new Path(ident.name))
    } else {
      super.loadTable(ident) match {
        case V1TableEdge(table) if table.isStreamingTable =>
          val backing = spark.sessionState.catalog.getTableMetadata(table.getSTBackingTable)
          StreamingTable(table, DeltaTableV2(spark, new Path(backing.location), Some(backing),
            Some(backing.identifier.quotedString)))
        case V1TableEdge(table) if DeltaTableUtils.isDeltaTable(table) =>
          DeltaTableV2(spark, new Path(table.location), Some(table),
            Some(table.identifier.quotedString))
        case table => table
      }
    }
  }

  override def createTable(
      ident: Identifier,
      schema: StructType,
      partitions: Array[Transform],
      properties: util.Map[String, String]): Table = {
    if (!Option(properties.get(TableCatalog.PROP_PROVIDER)).exists(_.equalsIgnoreCase("delta"))) {
      return super.createTable(ident, schema, partitions, properties)
    }
    val (partitionColumns, _) = partitions.toSeq.convertTransforms
    val byPath = DeltaTableIdentifier.isDeltaPath(spark,
      TableIdentifier(ident.name, ident.namespace.lastOption))
    val location =
      if (byPath) Some(ident.name) else Option(properties.get(TableCatalog.PROP_LOCATION))
    val isExternal = location.isDefined || properties.containsKey(TableCatalog.PROP_EXTERNAL)
    val table = CatalogTable(
      identifier = TableIdentifier(ident.name, ident.namespace.lastOption),
      tableType = if (isExternal) CatalogTableType.EXTERNAL else CatalogTableType.MANAGED,
      storage = CatalogStorageFormat.empty.copy(
        locationUri = location.map(CatalogUtils.stringToURI)),
      schema = schema,
      provider = Some("delta"),
      partitionColumnNames = partitionColumns,
      properties = properties.asScala.toMap -- reservedProperties,
      comment = Option(properties.get(TableCatalog.PROP_COMMENT)))
    CreateDeltaTableCommand(table, None, SaveMode.ErrorIfExists, None, tableByPath = byPath)
      .run(spark)
    loadTable(ident)
  }
}
