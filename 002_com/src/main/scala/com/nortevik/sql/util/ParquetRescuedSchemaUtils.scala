package com.nortevik.sql.util

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BoundReference, GenericInternalRow, StructsToJson}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.unsafe.types.UTF8String

/**
 * Helpers for the rescued data of Parquet files: the values a file holds in columns that the read
 * schema does not have, or holds with another type.
 */
object ParquetRescuedSchemaUtils {

  /**
   * The rescued data of a row as a JSON object of the fields of `schema` that hold a value, e.g.
   * `{"b":2}`.
   */
  def writeRowAsJson(row: InternalRow, schema: StructType): UTF8String = {
    val toJson = StructsToJson(Map.empty, BoundReference(0, schema, nullable = false),
      Some(SQLConf.get.sessionLocalTimeZone))
    toJson.eval(new GenericInternalRow(Array[Any](row))).asInstanceOf[UTF8String]
  }
}
