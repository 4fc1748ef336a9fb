package com.nortevik.sql.cloudfiles

import com.nortevik.sql.cloudfiles.options.CloudFilesOptionsBase
import com.nortevik.sql.cloudfiles.utils.SchemaInferenceUtils._

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.execution.streaming.Source
import org.apache.spark.sql.sources.{DataSourceRegister, StreamSourceProvider}
import org.apache.spark.sql.types.StructType

/**
 * The `cloudFiles` streaming source: `readStream.format("cloudFiles")` and the `cloud_files`
 * table function read the files that arrive under a directory, each once, as a
 * [[FileEventSource]].
 */
class CloudFilesSourceProvider extends StreamSourceProvider with DataSourceRegister {

  override def shortName(): String = CloudFilesAnalysis.CLOUD_FILES_SOURCE_NAME

  override def sourceSchema(
      sqlContext: SQLContext,
      schema: Option[StructType],
      providerName: String,
      parameters: Map[String, String]): (String, StructType) = {
    val options = CloudFilesSourceProvider.options(sqlContext, parameters, schema)
    (shortName(), CloudFilesSourceProvider.determineSchema(sqlContext, options, schema))
  }

  override def createSource(
      sqlContext: SQLContext,
      metadataPath: String,
      schema: Option[StructType],
      providerName: String,
      parameters: Map[String, String]): Source = {
    val options = CloudFilesSourceProvider.options(sqlContext, parameters, schema)
    options.logOptions(classOf[FileEventSource].getSimpleName)
    new FileEventSource(sqlContext.sparkSession, metadataPath, options,
      CloudFilesSourceProvider.determineSchema(sqlContext, options, schema))
  }
}

object CloudFilesSourceProvider {

  def options(
      sqlContext: SQLContext,
      parameters: Map[String, String],
      schema: Option[StructType]): CloudFilesOptionsBase =
    new CloudFilesOptionsBase(sqlContext, parameters, schema) {}

  /**
   * The given schema, or the one inferred once and kept in the schema log under the schema
   * location, with the rescued data column and the partition column check.
   */
  def determineSchema(
      sqlContext: SQLContext,
      options: CloudFilesOptionsBase,
      schema: Option[StructType]): StructType = {
    val finalSchema = addRescuedDataColumnIfNeeded(sqlContext, options,
      schema.getOrElse(checkAndInferSchema(sqlContext, options)))
    checkPartitionColumnInSchema(sqlContext, options, finalSchema)
    finalSchema
  }
}
