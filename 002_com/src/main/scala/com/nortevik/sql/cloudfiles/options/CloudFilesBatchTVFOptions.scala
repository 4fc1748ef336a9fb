package com.nortevik.sql.cloudfiles.options

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.types.StructType

object CloudFilesBatchTVFOptions {

  // Column type inference is on by default in batch TVFs.
  val BATCH_INFER_COLUMN_TYPES_DEFAULT: String = "true"

  // Strict globbing is on by default in batch TVFs.
  val BATCH_STRICT_GLOBBER_DEFAULT: String = "true"
}

/**
 * Provide a typed interface for the options a user specifies to the CloudFilesBatchTVF
 * @param parameters a map of parameters used for reading the data described by this TVF.
 * @param userProvidedSchema The (optional) user provided schema.
 */
class CloudFilesBatchTVFOptions(
    override val sqlContext: SQLContext,
    parameters: Map[String, String],
    userProvidedSchema: Option[StructType])
  extends CloudFilesOptionsBase(sqlContext, parameters, userProvidedSchema) {

  import CloudFilesOptionsBase._
  import CloudFilesBatchTVFOptions._

  /**
   * Re-read from the options on every call. Scala's toBoolean accepts only "true" or "false" in
   * any case and throws on anything else.
   */
  override def inferColumnTypes: Boolean = getOption[Boolean](
    INFER_COLUMN_TYPES,
    BATCH_INFER_COLUMN_TYPES_DEFAULT,
    _.toBoolean,
    _ => true,
    "needs to be a boolean")

  /**
   * Lazy, so it is parsed once on first access, not when the options are built.
   */
  override lazy val useStrictGlobber: Boolean = getOption[Boolean](
    STRICT_GLOBBER,
    BATCH_STRICT_GLOBBER_DEFAULT,
    _.toBoolean,
    _ => true,
    s"needs to be a boolean.")

  /**
   * Any access throws, so batch code paths must not read schemaLocation.
   */
  override def schemaLocation: String = throw new UnsupportedOperationException(
    "schemaLocation is not supported for Batch TVF")
}
