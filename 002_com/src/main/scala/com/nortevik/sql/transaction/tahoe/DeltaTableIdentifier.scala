package com.nortevik.sql.transaction.tahoe

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * A table of the format named either by the path of its directory or by its name in the catalog.
 */
case class DeltaTableIdentifier(
    path: Option[String] = None,
    table: Option[TableIdentifier] = None) {

  /** The directory of the table: the path, or the location of the catalog table. */
  def getPath(spark: SparkSession): Path = path.map(new Path(_)).getOrElse {
    new Path(spark.sessionState.catalog.getTableMetadata(table.get).location)
  }

  /** The log of the table. */
  def getDeltaLog(spark: SparkSession): DeltaLog = DeltaLog.forTable(spark, getPath(spark))

  /** The log of the table and its latest snapshot. */
  def getDeltaLogWithSnapshot(spark: SparkSession): (DeltaLog, Snapshot) = {
    val deltaLog = getDeltaLog(spark)
    (deltaLog, deltaLog.update())
  }

  override def toString: String = path.map(p => s"delta.`$p`").getOrElse(table.get.quotedString)
}

object DeltaTableIdentifier {

  /**
   * Whether `identifier` names a table by its directory, as delta.`/data/t` does: the database
   * part is the provider "delta" and the table part is an absolute path.
   */
  def isDeltaPath(spark: SparkSession, identifier: TableIdentifier): Boolean =
    identifier.database.exists(_.equalsIgnoreCase("delta")) &&
      new Path(identifier.table).isAbsolute
}
