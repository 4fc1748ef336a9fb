package com.nortevik.sql.transaction.tahoe.fuzzer

import scala.util.Random

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}

/** The data of the tables that fuzz scenarios run their workloads on. */
object Data {
  /** The values of the data column. */
  val DATA_RANGE: Range = 1 to 4

  /** The values of the partition column. */
  val PARTITION_RANGE: Range = 1 to 3

  final val MIN_NUM_FILES = 2
  final val MAX_NUM_FILES = 4
  final val MAX_ROWS_PER_FILE = 4

  /** The columns of the tables. */
  val DATA_SCHEMA: StructType = StructType(Seq(
    StructField("data_value", IntegerType),
    StructField("partition_id", IntegerType)))

  /** The columns of rows to write: the table's, after the fake file they are written to. */
  val INGEST_DATA_SCHEMA: StructType =
    StructType(StructField("fake_file", StringType) +: DATA_SCHEMA.fields)

  /** The columns of the source of a merge: the table's and the value to set. */
  val MERGE_SOURCE_SCHEMA: StructType =
    DATA_SCHEMA.add(StructField("new_value", IntegerType))

  /**
   * The initial rows of a table, as rows of [[INGEST_DATA_SCHEMA]]: a few fake files, each of one
   * partition, holding a few rows of random data values.
   */
  def generateData(rand: Random): Array[Row] = {
    val numFiles = Helpers.randomIntBetween(MIN_NUM_FILES, MAX_NUM_FILES, rand)
    (0 until numFiles).flatMap { fileIndex =>
      val partitionValue = Helpers.randomValue(PARTITION_RANGE.toArray, rand)
      val numRows = Helpers.randomIntBetween(1, MAX_ROWS_PER_FILE, rand)
      (1 to numRows).map { _ =>
        Row(s"file$fileIndex", Helpers.randomValue(DATA_RANGE.toArray, rand), partitionValue)
      }
    }.toArray
  }
}
