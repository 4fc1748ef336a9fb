package io.delta.tables

import com.nortevik.sql.transaction.tahoe.commands.CreateDeltaTableCommand
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable,
  CatalogTableType}
import org.apache.spark.sql.types.{DataType, StructField, StructType}

/**
 * Builds a new table of the format from its columns, partition columns and location;
 * [[execute]] creates it, committing its schema and partitioning as its first version, and fails
 * when a table is already there.
 */
class DeltaTableBuilder private[tables](spark: SparkSession) {
  private var columns: Seq[StructField] = Nil
  private var partitioningColumns: Seq[String] = Nil
  private var tableLocation: Option[String] = None

  /** Adds the nullable column `colName` of type `dataType`. */
  def addColumn(colName: String, dataType: DataType): DeltaTableBuilder = {
    columns :+= StructField(colName, dataType)
    this
  }

  /** Adds the columns of `cols`. */
  def addColumns(cols: StructType): DeltaTableBuilder = {
    columns ++= cols.fields
    this
  }

  /** Partitions the table by the columns `colNames`. */
  def partitionedBy(colNames: String*): DeltaTableBuilder = {
    partitioningColumns = colNames
    this
  }

  /** Creates the table in the directory `location`. */
  def location(location: String): DeltaTableBuilder = {
    tableLocation = Some(location)
    this
  }

  /** Creates the table and returns it. */
  def execute(): DeltaTable = {
    val location = tableLocation.getOrElse(
      throw new IllegalArgumentException("The location of the table to create is not set"))
    val table = CatalogTable(
      identifier = TableIdentifier(location, Some("delta")),
      tableType = CatalogTableType.EXTERNAL,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(new Path(location).toUri)),
      schema = StructType(columns),
      provider = Some("delta"),
      partitionColumnNames = partitioningColumns)
    Dataset.ofRows(spark, CreateDeltaTableCommand(
      table, existingTableOpt = None, SaveMode.ErrorIfExists, query = None, tableByPath = true))
    DeltaTable.forPath(spark, location)
  }
}
