package com.nortevik.sql.transaction.tahoe.catalog

import java.util.EnumSet

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaTimeTravelSpec, Snapshot}
import com.nortevik.sql.transaction.tahoe.sources.DeltaDataSource
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.connector.catalog.{SupportsWrite, Table, TableCapability}
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, SupportsTruncate, V1Write, Write,
  WriteBuilder}
import org.apache.spark.sql.sources.InsertableRelation
import org.apache.spark.sql.types.StructType

/**
 * A table of the format as a data source V2 table: the directory `path`, with its catalog entry
 * when it has one and the name it was given, the version it is read at when time travel is asked
 * for, and the options of the query that reads or writes it.
 */
case class DeltaTableV2(
    spark: SparkSession,
    path: Path,
    catalogTable: Option[CatalogTable] = None,
    tableIdentifier: Option[String] = None,
    timeTravelOpt: Option[DeltaTimeTravelSpec] = None,
    options: Map[String, String] = Map.empty) extends Table with SupportsWrite {

  /** The log of the table's directory. */
  lazy val deltaLog: DeltaLog = DeltaLog.forTable(spark, path)

  /** The latest snapshot of the table, the one that a write to it goes on from. */
  lazy val snapshot: Snapshot = deltaLog.update()

  override def name(): String = tableIdentifier.getOrElse(s"delta.`${deltaLog.dataPath}`")

  override def schema(): StructType = deltaLog.update().schema

  override def capabilities(): java.util.Set[TableCapability] =
    EnumSet.of(TableCapability.V1_BATCH_WRITE, TableCapability.TRUNCATE)

  /**
   * The table with the options of one query added; a time-travel option among them sets the
   * version the table is read at.
   */
  def withOptions(newOptions: Map[String, String]): DeltaTableV2 = {
    val ttSpec = DeltaTimeTravelSpec.fromOptions(newOptions)
    copy(timeTravelOpt = timeTravelOpt.orElse(ttSpec), options = options ++ newOptions)
  }

  /**
   * Appends the rows of a write to the table, or replaces its rows with them, through the format's
   * data source; the catalog's cached relation of the table is refreshed after.
   */
  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder =
    new WriteBuilder with SupportsTruncate with V1Write {
      // Spark's V1 fallback inserts with overwrite = false; a truncated write overwrites.
      private var truncated = false

      override def build(): Write = this

      override def truncate(): WriteBuilder = {
        truncated = true
        this
      }

      override def toInsertableRelation(): InsertableRelation = new InsertableRelation {
        override def insert(data: DataFrame, overwrite: Boolean): Unit = {
          val mode = if (overwrite || truncated) SaveMode.Overwrite else SaveMode.Append
          new DeltaDataSource().createRelation(
            data.sqlContext, mode, options ++ Map("path" -> path.toString), data)
          catalogTable.foreach(ct => spark.catalog.refreshTable(ct.identifier.quotedString))
        }
      }
    }
}
