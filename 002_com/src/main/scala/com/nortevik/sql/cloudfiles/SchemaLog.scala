package com.nortevik.sql.cloudfiles

import java.io.{InputStream, IOException, OutputStream}
import java.nio.charset.StandardCharsets

import scala.io.{Source => IOSource}
import scala.util.control.NonFatal

import com.nortevik.sql.cloudfiles.errors.CloudFilesErrors
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.streaming.HDFSMetadataLog
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * The log of the schemas a cloud files source has used, under `_schemas` of its schema location.
 * Each version holds a [[PersistedSchema]]; the latest one is the schema of the source, and a new
 * version is written each time the schema evolves.
 */
class SchemaLog(sparkSession: SparkSession, val schemaLocation: String)
  extends HDFSMetadataLog[PersistedSchema](
    sparkSession, new Path(schemaLocation, SchemaLog.SCHEMA_LOG_DIR).toString) {

  import SchemaLog._

  override def serialize(schema: PersistedSchema, out: OutputStream): Unit = {
    out.write(s"v$VERSION\n".getBytes(StandardCharsets.UTF_8))
    out.write(JsonUtils.toJson(Map(
      "dataSchemaJson" -> schema.dataSchema.json,
      "partitionSchemaJson" -> schema.partitionSchema.json)).getBytes(StandardCharsets.UTF_8))
  }

  override def deserialize(in: InputStream): PersistedSchema = {
    val lines = IOSource.fromInputStream(in, StandardCharsets.UTF_8.name()).getLines()
    if (!lines.hasNext) {
      throw CloudFilesErrors.incompleteLogFileInSchemaLog
    }
    val versionLine = lines.next().trim
    val version = if (versionLine.startsWith("v")) {
      scala.util.Try(versionLine.substring(1).toInt).getOrElse {
        throw CloudFilesErrors.logFileMalformed(versionLine)
      }
    } else {
      throw CloudFilesErrors.logFileMalformed(versionLine)
    }
    if (version > VERSION) {
      throw CloudFilesErrors.unsupportedLogVersion(VERSION, version)
    }
    if (!lines.hasNext) {
      throw CloudFilesErrors.incompleteLogFileInSchemaLog
    }
    val schemaJson = lines.mkString("\n")
    try {
      val fields = JsonUtils.fromJson[Map[String, String]](schemaJson)
      PersistedSchema(
        DataType.fromJson(fields("dataSchemaJson")).asInstanceOf[StructType],
        DataType.fromJson(fields("partitionSchemaJson")).asInstanceOf[StructType])
    } catch {
      case NonFatal(_) => throw CloudFilesErrors.failedToDeserializePersistedSchema(schemaJson)
    }
  }

  /** The schema of the latest version, if any was written. */
  def latestSchema: Option[PersistedSchema] = getLatest().map(_._2)

  /**
   * Writes the first version with the inferred schemas, unless a version exists already (another
   * run wrote it first): the latest schema is returned then.
   */
  def writeInitialSchema(
      dataSchema: StructType,
      partitionSchema: StructType): PersistedSchema = {
    latestSchema.getOrElse {
      val schema = PersistedSchema(dataSchema, partitionSchema)
      if (addSchema(0L, schema)) schema else latestSchema.getOrElse(schema)
    }
  }

  /**
   * Merges the new fields of `newDataSchema` into the latest data schema and, when that adds any,
   * writes it as the next version. The partition schema stays as written first.
   */
  def evolveSchema(newDataSchema: StructType): PersistedSchema = {
    val (latestVersion, latest) = getLatest().getOrElse {
      throw CloudFilesErrors.cannotEvolveSchemaLogEmpty(metadataPath.toString)
    }
    val merged = mergeSchema(latest.dataSchema, newDataSchema)
    if (merged == latest.dataSchema) {
      latest
    } else {
      val evolved = PersistedSchema(merged, latest.partitionSchema)
      if (addSchema(latestVersion + 1, evolved)) evolved else evolveSchema(newDataSchema)
    }
  }

  private def addSchema(version: Long, schema: PersistedSchema): Boolean = {
    try {
      add(version, schema)
    } catch {
      case e: IOException =>
        throw CloudFilesErrors.failedToWriteToSchemaLog(metadataPath.toString, e)
    }
  }
}

object SchemaLog {

  val SCHEMA_LOG_DIR = "_schemas"

  val VERSION = 1

  def create(spark: SparkSession, location: String): SchemaLog = new SchemaLog(spark, location)

  /**
   * The fields of `schema` followed by the fields of `newSchema` it lacks, matched by name without
   * case; nested structs are merged the same way. A field in both keeps the type of `schema`.
   */
  def mergeSchema(schema: StructType, newSchema: StructType): StructType = {
    val newFields = newSchema.fields.map(f => f.name.toLowerCase -> f).toMap
    val merged = schema.fields.map { field =>
      (field.dataType, newFields.get(field.name.toLowerCase).map(_.dataType)) match {
        case (s: StructType, Some(n: StructType)) => field.copy(dataType = mergeSchema(s, n))
        case _ => field
      }
    }
    val existing = schema.fieldNames.map(_.toLowerCase).toSet
    StructType(merged ++ newSchema.fields.filterNot(f => existing.contains(f.name.toLowerCase)))
  }
}
