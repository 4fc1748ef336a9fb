/*
 * Defines two Spark runnable catalog commands that hand their work to the managed catalog session
 * catalog, which each run looks up from the session state. The undrop command restores a dropped
 * table addressed either by name or by table id. The listing command fetches deleted tables for an
 * optional schema and limit. It then turns each one into a row of eleven string columns that
 * follow its declared output.
 */
package com.nortevik.sql.managedcatalog.command

import java.text.SimpleDateFormat
import java.util.{Calendar, Locale}

import com.nortevik.sql.managedcatalog.{TableId, TableInfo}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.plans.logical.{IgnoreCachedData, LogicalPlan}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * A shared trait for all catalog commands.
 */
sealed trait TableCommand extends LogicalPlan with LeafRunnableCommand with IgnoreCachedData with Logging

/**
 * UNDROP TABLE [CATALOG.][SCHEMA.]table_name
 * UNDROP TABLE TABLE_ID <table-id>
 */
case class UndropTableCommand(tableIdentOrId: Either[TableIdentifier, TableId]) extends
  TableCommand {

  /**
   * Exactly one catalog call is made, chosen by the Either side. The command then returns an empty
   * result, because its output declares no columns.
   */
  override def run(sparkSession: SparkSession): Seq[Row] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    tableIdentOrId match {
      // CASE 1: UNDROP TABLE [CATALOG.][SCHEMA.]<table_name>
      case Left(tableIdent) =>
        mcsc.undropTable(tableIdent)

      // CASE 2: UNDROP TABLE TABLE_ID <table_id>
      case Right(tableId) =>
        mcsc.undropTableById(tableId)
    }
    Seq.empty[Row]
  }
}

/**
 * SHOW DROPPED TABLES [IN [CATALOG.]SCHEMA] [LIMIT <limit>]
 */
case class ShowDroppedTablesCommand(schemaIdentifier: Option[SchemaIdentifier], maxResults:
Option[Int]) extends TableCommand {

  val COL_CATALOG_NAME: String = "catalogName"
  val COL_SCHEMA_NAME: String = "schemaName"
  val COL_TABLE_NAME: String = "tableName"
  val COL_TABLE_ID: String = "tableId"
  val COL_TABLE_TYPE: String = "tableType"
  val COL_DELETED_AT: String = "deletedAt"
  val COL_CREATED_AT: String = "createdAt"
  val COL_UPDATED_AT: String = "updatedAt"
  val COL_CREATED_BY: String = "createdBy"
  val COL_OWNER: String = "owner"
  val COL_COMMENT: String = "comment"

  /**
   * Column order here must match the field order in getRow. Only comment is nullable, and getRow
   * never emits null for any column, since a missing deletedAt or comment becomes an empty string.
   */
  override def output: Seq[Attribute] = {
    Seq (
      AttributeReference(COL_CATALOG_NAME, StringType, nullable = false)(),
      AttributeReference(COL_SCHEMA_NAME, StringType, nullable = false)(),
      AttributeReference(COL_TABLE_NAME, StringType, nullable = false)(),
      AttributeReference(COL_TABLE_ID, StringType, nullable = false)(),
      AttributeReference(COL_TABLE_TYPE, StringType, nullable = false)(),
      AttributeReference(COL_DELETED_AT, StringType, nullable = false)(),
      AttributeReference(COL_CREATED_AT, StringType, nullable = false)(),
      AttributeReference(COL_UPDATED_AT, StringType, nullable = false)(),
      AttributeReference(COL_CREATED_BY, StringType, nullable = false)(),
      AttributeReference(COL_OWNER, StringType, nullable = false)(),
      AttributeReference(COL_COMMENT, StringType)()
    )
  }

  /**
   * Names and text are lowercased with Locale.ROOT, so the result does not depend on the JVM
   * default locale. Timestamps keep their formatted case because they bypass the lowercasing.
   */
  def getRow(table: TableInfo): Row = Row(
    table.catalogName.toLowerCase(Locale.ROOT),
    table.schemaName.toLowerCase(Locale.ROOT),
    table.name.toLowerCase(Locale.ROOT),
    table.tableId.toString.toLowerCase(Locale.ROOT),
    table.tableType.toString.toLowerCase(Locale.ROOT),
    table.deletedAt.map(formatTimestampMillis(_)).getOrElse(""),
    formatTimestampMillis(table.createdAt),
    formatTimestampMillis(table.updatedAt),
    table.createdBy.toLowerCase(Locale.ROOT),
    table.owner.toLowerCase(Locale.ROOT),
    table.comment.getOrElse("").toLowerCase(Locale.ROOT)
  )

  /**
   * Epoch millis are rendered in the JVM default time zone and format locale. For example, 0 with
   * a UTC zone and English locale gives "1970-01-01 AD at 00:00:00 UTC". A new formatter per call
   * means rows share no mutable formatter.
   */
  private def formatTimestampMillis(timestamp: Long): String = {
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(timestamp)
    val sdf = new SimpleDateFormat("yyyy-MM-dd G 'at' HH:mm:ss z")
    sdf.format(calendar.getTime())
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog
    // Rows keep the catalog's listing order. The optional schema and limit are passed through
    // unchanged, so None leaves scope and limit to the catalog.
    val tables = mcsc.listDeletedTables(schemaIdentifier, maxResults)
    tables.map(table => getRow(table))
  }
}
