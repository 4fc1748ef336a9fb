package com.nortevik.sql.transaction.tahoe.catalog

import java.util.Collections

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaTimeTravelSpec}
import com.nortevik.sql.transaction.tahoe.sources.DeltaDataSource
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.connector.catalog.{SupportsWrite, Table, TableCapability}
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, V1Write, WriteBuilder}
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

  override def name(): String = tableIdentifier.getOrElse(s"delta.`${deltaLog.dataPath}`")

  override def schema(): StructType = deltaLog.update().schema

  override def capabilities(): java.util.Set[TableCapability] = Collections.emptySet()

  /**
   * The table with the options of one query added; a time-travel option among them sets the
   * version the table is read at.
   */
  def withOptions(newOptions: Map[String, String]): DeltaTableV2 = {
    val ttSpec = DeltaTimeTravelSpec.fromOptions(newOptions)
    copy(timeTravelOpt = timeTravelOpt.orElse(ttSpec), options = options ++ newOptions)
  }

  /** Appends the rows of a write to the table through the format's data source. */
  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder =
    new WriteBuilder with V1Write {
      override def toInsertableRelation(): InsertableRelation = new InsertableRelation {
        override def insert(data: DataFrame, overwrite: Boolean): Unit = {
          val mode = if (overwrite) SaveMode.Overwrite else SaveMode.Append
          new DeltaDataSource().createRelation(
            data.sqlContext, mode, options ++ Map("path" -> path.toString), data)
        }
      }
    }
}
