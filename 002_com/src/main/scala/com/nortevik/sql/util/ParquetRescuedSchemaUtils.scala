package com.nortevik.sql.util

import java.util.Locale

import org.apache.hadoop.conf.Configuration
import org.apache.parquet.schema.MessageType

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BoundReference, GenericInternalRow, StructsToJson}
import org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupport
import org.apache.spark.sql.execution.datasources.parquet.ParquetToSparkSchemaConverter
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{StructField, StructType}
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

  /**
   * A Parquet-to-Spark schema converter set up from `conf` like Spark's own, except that it keeps
   * the file's column names as they are (case-sensitive).
   */
  def buildCaseSensitiveConverter(conf: Configuration): ParquetToSparkSchemaConverter = {
    new ParquetToSparkSchemaConverter(
      conf.get(SQLConf.PARQUET_BINARY_AS_STRING.key).toBoolean,
      conf.get(SQLConf.PARQUET_INT96_AS_TIMESTAMP.key).toBoolean,
      true,
      conf.get(SQLConf.PARQUET_INFER_TIMESTAMP_NTZ_ENABLED.key).toBoolean,
      conf.get(SQLConf.LEGACY_PARQUET_NANOS_AS_LONG.key).toBoolean)
  }

  /**
   * Splits the columns of a file between what the scan reads as they are and what it rescues.
   *
   * A file column is rescued when the data schema has no column of its name, or has one with
   * another type. Names match exactly when the reader or the session is case-sensitive, and
   * regardless of case otherwise. Columns are rescued only when the scan has a rescued data
   * column; with `failOnUnknownFields`, a file column unknown to the data schema fails the read.
   *
   * @param parquetSchema the file's schema, converted with its names kept as they are
   * @param dataSchema the data schema of the scan
   * @param requestedSchema the columns the scan requests, the rescued data column among them
   * @return the schema to read from the file (the readable requested columns under the file's
   *         names, then the rescued columns), the readable requested columns, and the rescued
   *         columns
   */
  def findParquetRescuedSchemas(
      parquetSchema: StructType,
      dataSchema: StructType,
      requestedSchema: StructType,
      rescuedDataColumn: Option[String],
      isCaseSensitiveSession: Boolean,
      isCaseSensitiveReader: Boolean,
      failOnUnknownFields: Boolean,
      filePath: String): (StructType, StructType, StructType) = {
    val caseSensitive = isCaseSensitiveSession || isCaseSensitiveReader
    def key(name: String): String = if (caseSensitive) name else name.toLowerCase(Locale.ROOT)
    val dataFields = dataSchema.fields.map(f => key(f.name) -> f).toMap
    val fileFields = parquetSchema.fields.map(f => key(f.name) -> f).toMap

    val unknownFields = parquetSchema.fields.filterNot(f => dataFields.contains(key(f.name)))
    if (failOnUnknownFields && unknownFields.nonEmpty) {
      throw new SparkException(s"Parquet file $filePath has columns that the data schema does " +
        s"not have: ${unknownFields.map(_.name).mkString(", ")}")
    }
    val rescuedFields = if (rescuedDataColumn.isEmpty) Array.empty[StructField] else {
      parquetSchema.fields.filter { f =>
        dataFields.get(key(f.name)).forall(_.dataType != f.dataType)
      }
    }

    val readableFields = requestedSchema.fields.filter { f =>
      !rescuedDataColumn.exists(key(_) == key(f.name)) &&
        fileFields.get(key(f.name)).forall(_.dataType == f.dataType)
    }
    val finalReadFields = readableFields.map { f =>
      fileFields.get(key(f.name)).map(fileField => f.copy(name = fileField.name)).getOrElse(f)
    } ++ rescuedFields
    (StructType(finalReadFields), StructType(readableFields), StructType(rescuedFields))
  }

  /**
   * Clips the file's schema to `sparkSchema` matching names exactly, as the read schema from
   * `findParquetRescuedSchemas` already holds the file's names.
   */
  def clipParquetSchemaCaseSensitively(
      parquetSchema: MessageType,
      sparkSchema: StructType,
      conf: Configuration): MessageType = {
    val useFieldId = conf.getBoolean(SQLConf.PARQUET_FIELD_ID_READ_ENABLED.key,
      SQLConf.PARQUET_FIELD_ID_READ_ENABLED.defaultValue.get)
    ParquetReadSupport.clipParquetSchema(parquetSchema, sparkSchema, true, useFieldId)
  }
}
