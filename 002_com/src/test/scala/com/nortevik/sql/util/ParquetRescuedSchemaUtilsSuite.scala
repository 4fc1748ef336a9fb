/*
 * Tests how findParquetRescuedSchemas splits a Parquet file's columns against a data schema of int
 * a plus the rescued data column. It returns, in order, the final read schema, the columns
 * readable into the data schema and the columns to rescue. Name case, type mismatches and failing
 * on unknown columns are covered, as is clipping the file schema by exact name.
 */
package com.nortevik.sql.util

import org.apache.hadoop.conf.Configuration
import org.apache.parquet.schema.MessageTypeParser
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkException
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructType}

/**
 * How the columns of a Parquet file split between the read schema and the rescued data column.
 */
class ParquetRescuedSchemaUtilsSuite {

  private val dataSchema = new StructType().add("a", IntegerType).add("_rescued_data", StringType)

  /**
   * Passes the same schema as both required and data schema and fixes the file path, so error
   * messages can be checked for it.
   */
  private def split(
      fileSchema: StructType,
      caseSensitive: Boolean = false,
      failOnUnknownFields: Boolean = false): (StructType, StructType, StructType) =
    ParquetRescuedSchemaUtils.findParquetRescuedSchemas(fileSchema, dataSchema, dataSchema,
      Some("_rescued_data"), false, caseSensitive, failOnUnknownFields, "file:/tmp/f.parquet")

  @Test
  def aColumnTheDataSchemaLacksIsRescued(): Unit = {
    val (finalRead, readable, rescued) =
      split(new StructType().add("a", IntegerType).add("b", StringType))
    assertEquals(new StructType().add("b", StringType), rescued)
    assertEquals(new StructType().add("a", IntegerType), readable)
    assertEquals(new StructType().add("a", IntegerType).add("b", StringType), finalRead)
  }

  @Test
  def aColumnOfAnotherTypeIsRescuedNotRead(): Unit = {
    // A long where the data schema wants an int goes wholly to rescue, yet the final read schema
    // keeps it with the file's type.
    val (finalRead, readable, rescued) = split(new StructType().add("a", LongType))
    assertEquals(new StructType().add("a", LongType), rescued)
    assertEquals(new StructType(), readable)
    assertEquals(new StructType().add("a", LongType), finalRead)
  }

  @Test
  def namesMatchRegardlessOfCaseUnlessTheReaderIsCaseSensitive(): Unit = {
    val fileSchema = new StructType().add("A", IntegerType)
    val (finalRead, readable, rescued) = split(fileSchema)
    assertEquals(new StructType(), rescued)
    assertEquals(new StructType().add("a", IntegerType), readable)
    assertEquals(fileSchema, finalRead)
    // Case-sensitive matching finds no a for the file's A, so the column is rescued.
    assertEquals(fileSchema, split(fileSchema, caseSensitive = true)._3)
  }

  @Test
  def unknownColumnsFailTheReadWhenAsked(): Unit = {
    val e = assertThrows(classOf[SparkException],
      () => split(new StructType().add("a", IntegerType).add("b", StringType),
        failOnUnknownFields = true))
    assertTrue(e.getMessage.contains("file:/tmp/f.parquet"))
    assertTrue(e.getMessage.contains("b"))
  }

  @Test
  def theFileSchemaIsClippedByExactName(): Unit = {
    val fileSchema = MessageTypeParser.parseMessageType(
      "message spark_schema { optional int32 A; optional binary b (UTF8); optional int32 c; }")
    // Only A and b are kept; c is dropped because the requested schema lacks it.
    val clipped = ParquetRescuedSchemaUtils.clipParquetSchemaCaseSensitively(fileSchema,
      new StructType().add("A", IntegerType).add("b", StringType),
      new Configuration())
    assertEquals(Seq("A", "b"), (0 until clipped.getFieldCount).map(clipped.getFieldName))
  }
}
