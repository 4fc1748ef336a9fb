package com.nortevik.sql.transaction.tahoe.catalog

import java.util.Collections

import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.connector.catalog.{Table, TableCapability}
import org.apache.spark.sql.types.StructType

/**
 * A table of the format as a data source V2 table: the directory `path`, with its catalog entry
 * when it has one and the name it was given.
 */
case class DeltaTableV2(
    spark: SparkSession,
    path: Path,
    catalogTable: Option[CatalogTable] = None,
    tableIdentifier: Option[String] = None) extends Table {

  /** The log of the table's directory. */
  lazy val deltaLog: DeltaLog = DeltaLog.forTable(spark, path)

  override def name(): String = tableIdentifier.getOrElse(s"delta.`${deltaLog.dataPath}`")

  override def schema(): StructType = deltaLog.update().schema

  override def capabilities(): java.util.Set[TableCapability] = Collections.emptySet()
}
