package com.nortevik.sql.transaction.tahoe.stats

import java.util.Locale

import com.nortevik.sql.transaction.tahoe.{DeltaColumnMapping, DeltaColumnMappingMode, DeltaConfigs,
  NoMapping}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata, Protocol}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

/**
 * Which columns of a table get file statistics: the first `numIndexedCols` columns of the table,
 * all of them for -1.
 */
case class DeltaStatsColumnSpec(numIndexedCols: Int)

/**
 * The statistics kept for each data file of a table: the number of records, and for the columns
 * that get statistics their smallest and largest values and their number of nulls.
 */
trait StatisticsCollection {

  def spark: SparkSession

  /** Which columns of the table get statistics. */
  def statsColumnSpec: DeltaStatsColumnSpec

  /** The protocol of the table the statistics are collected for. */
  def protocol: Protocol

  /** The schema of the table, whose first columns get statistics. */
  def tableSchema: StructType

  /** The columns to collect statistics on, named as in the table. */
  def outputTableStatsSchema: StructType

  /** The columns of the written data. */
  def outputAttributeSchema: StructType

  def columnMappingMode: DeltaColumnMappingMode

  /**
   * The columns of `outputTableStatsSchema` that are among the first
   * `statsColumnSpec.numIndexedCols` columns of the table (all of them for -1), under the names
   * the data files give them.
   */
  lazy val statCollectionSchema: StructType = {
    val numIndexedCols = statsColumnSpec.numIndexedCols
    val indexedNames = (if (numIndexedCols < 0) tableSchema else tableSchema.take(numIndexedCols))
      .map(_.name.toLowerCase(Locale.ROOT)).toSet
    val dataNames = outputAttributeSchema.map(_.name.toLowerCase(Locale.ROOT)).toSet
    val indexed = StructType(outputTableStatsSchema.filter { f =>
      val name = f.name.toLowerCase(Locale.ROOT)
      indexedNames.contains(name) && dataNames.contains(name)
    })
    if (columnMappingMode == NoMapping) indexed else DeltaColumnMapping.renameColumns(indexed)
  }

  /**
   * The struct of a file's statistics: `numRecords`, `minValues` and `maxValues` of the columns
   * whose values have an order, and `nullCount` of every column of [[statCollectionSchema]].
   */
  lazy val statsSchema: StructType = {
    val bounds = StatisticsCollection.boundsSchema(statCollectionSchema)
    new StructType()
      .add(AddFile.NUM_RECORDS, LongType)
      .add(StatisticsCollection.MIN, bounds)
      .add(StatisticsCollection.MAX, bounds)
      .add(StatisticsCollection.NULL_COUNT,
        StatisticsCollection.nullCountSchema(statCollectionSchema))
  }
}

object StatisticsCollection {

  val MIN = "minValues"
  val MAX = "maxValues"
  val NULL_COUNT = "nullCount"

  /** The spec of the statistics columns that the table properties of `metadata` configure. */
  def configuredDeltaStatsColumnSpec(metadata: Metadata): DeltaStatsColumnSpec =
    DeltaStatsColumnSpec(DeltaConfigs.DATA_SKIPPING_NUM_INDEXED_COLS.fromMetaData(metadata))

  /**
   * The fields of `schema` whose values have an order (numbers, strings, dates, timestamps), and
   * structs of such fields.
   */
  private[stats] def boundsSchema(schema: StructType): StructType = StructType(schema.flatMap {
    f => f.dataType match {
      case s: StructType =>
        Some(boundsSchema(s)).filter(_.nonEmpty).map(b => f.copy(dataType = b, nullable = true))
      case _: NumericType | StringType | DateType | TimestampType | TimestampNTZType =>
        Some(f.copy(nullable = true))
      case _ => None
    }
  })

  /** The number of nulls of every field of `schema`, with structs of the fields of a struct. */
  private[stats] def nullCountSchema(schema: StructType): StructType =
    StructType(schema.map { f =>
      f.dataType match {
        case s: StructType => StructField(f.name, nullCountSchema(s))
        case _ => StructField(f.name, LongType)
      }
    })
}
