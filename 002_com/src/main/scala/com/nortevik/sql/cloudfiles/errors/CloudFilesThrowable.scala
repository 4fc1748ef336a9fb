/*
 * Builds the error messages of cloud files exceptions from an error class and its parameters. Each
 * exception mixes in CloudFilesThrowable and reports its error class through getErrorClass.
 * CloudFilesThrowableHelper.getMessage looks that class up in a fixed table of format templates
 * and fills in the parameters in the order the caller passes them. A class missing from the table
 * still yields a message, built from the raw parameters. Every message is prefixed with its error
 * class in square brackets.
 */
package com.nortevik.sql.cloudfiles.errors

import org.apache.spark.SparkThrowable

/**
 * Mixed into every cloud files exception: it carries the error class its message was built from.
 */
trait CloudFilesThrowable extends SparkThrowable {
  /**
   * Left abstract, so each exception supplies the value. It should be a key of
   * CloudFilesThrowableHelper.templates for its message to be formatted. Any other string still
   * works, but then its message lists only the raw parameters.
   */
  def getErrorClass(): String
}

/**
 * Builds the messages of the cloud files errors from their error class and parameters. Each
 * template takes the parameters in the order the error methods pass them.
 */
object CloudFilesThrowableHelper {

  /**
   * Keys are matched exactly and case-sensitively, so a caller must pass an error class spelled
   * exactly as it is here. Values are java.util.Formatter strings that use only positional %s,
   * consumed left to right. "\n" and "\t" in a value put the parameters that follow on their own
   * indented lines. Templates with no %s, such as CF_FAILED_TO_EVOLVE_SCHEMA, ignore whatever
   * parameters they are given.
   */
  private val templates: Map[String, String] = Map(
    "CF_PROTOCOL_MISMATCH" -> ("%s The source protocol version set by %s does not match the " +
      "version %s that this stream was started with. See %s"),
    "CF_EVENT_GRID_CREATION_FAILED" ->
      "Failed to create the event grid subscription. See %s",
    "CF_EVENT_GRID_AUTH_ERROR" ->
      "Not authorized to %s the event grid subscription. See %s",
    "CF_EVENT_GRID_NOT_FOUND_ERROR" ->
      "Storage account %s or resource group %s was not found. See %s",
    "CF_NEW_PARTITION_ERROR" -> "New partition columns were found in the files: %s",
    "CF_ADD_NEW_NOT_SUPPORTED" ->
      "Schema evolution mode %s is not supported when a schema is given.",
    "CF_PARTITON_INFERENCE_ERROR" ->
      "Failed to infer the partition columns of the files; set them with the option %s.",
    "CF_DUPLICATE_COLUMN_IN_DATA" ->
      "A partition column is also a column of the data; set the partition columns with %s.",
    "CF_MISSING_PARTITION_COLUMN_ERROR" ->
      "Partition column %s is not in the schema:\n%s",
    "CF_MISSING_METADATA_FILE_ERROR" -> "The metadata file of the checkpoint is missing.",
    "CF_UNKNOWN_OPTION_KEYS_ERROR" ->
      "Found unknown option keys:\n\t%s\nSet %s to false to skip this check.",
    "CF_AMBIGUOUS_AUTH_OPTIONS_ERROR" -> ("Found authentication options:\n\t%s\nwhile %s is " +
      "false. Remove them, or set %s to false to skip this check."),
    "CF_AMBIGUOUS_INCREMENTAL_LISTING_MODE_ERROR" ->
      "%s cannot be set together with %s.",
    "CF_UNSUPPORTED_FORMAT_FOR_SCHEMA_INFERENCE" ->
      "Schema inference is not supported for format %s.",
    "CF_UNSUPPORTED_SCHEMA_EVOLUTION_MODE" ->
      "Schema evolution mode %s is not supported for format %s.",
    "CF_FAILED_TO_INFER_SCHEMA" -> "Failed to infer the schema of format %s from path %s.",
    "CF_INVALID_SCHEMA_HINTS_OPTION" -> "Column %s conflicts in the schema hints: %s",
    "CF_INVALID_SCHEMA_HINT_COLUMN" -> "Schema hints cannot change column %s.",
    "CF_FAILED_TO_WRITE_TO_SCHEMA_LOG" -> "Failed to write to the schema log at %s.",
    "CF_FAILED_TO_EVOLVE_SCHEMA" -> "Failed to evolve the schema.",
    "CF_EMPTY_DIR_FOR_SCHEMA_INFERENCE" ->
      "Cannot infer the schema: the directory %s holds no files.",
    "CF_PATH_DOES_NOT_EXIST_FOR_SCHEMA_INFERENCE" ->
      "Cannot infer the schema: path %s does not exist.",
    "CF_FAILED_TO_CREATED_PUBSUB_TOPIC" -> "Failed to create the PubSub topic %s.%s",
    "CF_FAILED_TO_CREATED_PUBSUB_SUBSCRIPTION" ->
      "Failed to create the PubSub subscription %s on topic %s (%s).",
    "CF_SAME_PUB_SUB_TOPIC_NEW_KEY_PREFIX" ->
      "Topic %s is already used with key prefix %s, not %s.",
    "CF_FAILED_TO_DELETE_GCP_NOTIFICATION" ->
      "Failed to delete notification %s of bucket %s for topic %s.",
    "CF_FOUND_MULTIPLE_AUTOLOADER_PUBSUB_SUBSCRIPTIONS" ->
      "Found %s subscriptions to topic %s:\n%s",
    "CF_REGION_NOT_FOUND_ERROR" -> "Could not find the cloud region; set it with an option.",
    "CF_RESOURCE_SUFFIX_EMPTY" -> "The resource suffix cannot be empty.",
    "CF_RESOURCE_SUFFIX_INVALID_CHAR_AWS" ->
      "The resource suffix may only hold alphanumeric characters, hyphens and underscores.",
    "CF_RESOURCE_SUFFIX_INVALID_CHAR_AZURE" ->
      "The resource suffix may only hold lowercase letters, digits and hyphens.",
    "CF_RESOURCE_SUFFIX_INVALID_CHAR_GCP" -> "The resource suffix cannot hold the character %s.",
    "CF_RESOURCE_SUFFIX_LIMIT" -> "The resource suffix cannot be longer than %s characters.",
    "CF_RESOURCE_SUFFIX_LIMIT_GCP" ->
      "The resource suffix must be between %s and %s characters long.",
    "CF_RESTRICTED_GCP_RESOURCE_TAG_KEY" ->
      "Resource tag key %s is restricted; the restricted keys are %s.",
    "CF_INVALID_ARN" -> "Invalid ARN: %s",
    "CF_INVALID_GCP_RESOURCE_TAG_KEY" -> "Invalid GCP resource tag key: %s",
    "CF_INVALID_GCP_RESOURCE_TAG_VALUE" -> "Invalid GCP resource tag value: %s",
    "CF_GCP_AUTHENTICATION" -> "Set all of %s, %s, %s and %s, or none of them.",
    "CF_GCP_RESOURCE_TAGS_COUNT_EXCEEDED" ->
      "%s resource tags were given; at most %s are allowed.",
    "CF_GCP_LABELS_COUNT_EXCEEDED" -> "%s labels were given; at most %s are allowed.",
    "CF_MULTIPLE_PUBSUB_NOTIFICATIONS_FOR_TOPIC" ->
      "Topic %s has several notifications on bucket %s (id, prefix):\n%s",
    "CF_MISSING_SCHEMA_IN_PATHLESS_MODE" -> "A schema must be given when no path is given.",
    "CF_INVALID_CHECKPOINT" -> "The checkpoint is not valid.",
    "CF_INCOMPLETE_METADATA_FILE_IN_CHECKPOINT" ->
      "The metadata file in the checkpoint is incomplete.",
    "CF_METADATA_FILE_CONCURRENTLY_USED" ->
      "The metadata file %s is used by another stream at the same time.",
    "CF_LOG_FILE_MALFORMED" -> "The log file is malformed: %s",
    "CF_UNSUPPORTED_LOG_VERSION" ->
      "The log version is at most %s here, but the log holds version %s.",
    "CF_SOURCE_DIRECTORY_PATH_REQUIRED" -> "A source directory path is required.",
    "CF_INCOMPLETE_LOG_FILE_IN_SCHEMA_LOG" -> "A log file in the schema log is incomplete.",
    "CF_CANNOT_EVOLVE_SCHEMA_LOG_EMPTY" -> "Cannot evolve the schema: the schema log %s is empty.",
    "CF_FAILED_TO_DESERIALIZE_PERSISTED_SCHEMA" ->
      "Failed to deserialize the persisted schema: %s",
    "CF_SOURCE_UNSUPPORTED" -> "Path %s (resolved as %s) is not a supported source.",
    "CF_UNABLE_TO_EXTRACT_BUCKET_INFO" ->
      "Unable to extract the bucket from path %s (resolved as %s).",
    "CF_UNABLE_TO_EXTRACT_KEY_INFO" -> "Unable to extract the key from path %s (resolved as %s).",
    "CF_CANNOT_RESOLVE_CONTAINER_NAME" ->
      "Cannot resolve the container name of path %s (resolved as %s).",
    "CF_UNABLE_TO_EXTRACT_STORAGE_ACCOUNT_INFO" ->
      "Unable to extract the storage account from path %s (resolved as %s).",
    "CF_AZURE_STORAGE_SUFFIXES_REQUIRED" -> "The Azure storage suffixes are required.",
    "CF_FAILED_TO_CHECK_STREAM_NEW" -> "Failed to check whether the stream is new.",
    "CF_PERIODIC_BACKFILL_NOT_SUPPORTED" -> "Periodic backfill is not supported here.",
    "CF_CANNOT_RUN_DIRECTORY_LISTING" -> "Cannot run directory listing here.",
    "CF_BUCKET_MISMATCH" -> "The %s of file event %s does not match the source %s.",
    "CF_PREFIX_MISMATCH" -> "Key %s does not start with prefix %s.",
    "CF_LATEST_OFFSET_READ_LIMIT_REQUIRED" -> "latestOffset needs a read limit.",
    "CF_UNKNOWN_READ_LIMIT" -> "Unknown read limit: %s",
    "CF_EVENT_NOTIFICATION_NOT_SUPPORTED" -> "File notifications are not supported for %s.",
    "CF_FILE_FORMAT_REQUIRED" -> "The file format option is required.",
    "CF_USE_DELTA_FORMAT" -> "Use the delta format to read a Delta table. See %s and %s",
    "CF_FAILED_TO_FIND_PROVIDER" -> "Failed to find a provider for format %s.",
    "CF_INVALID_SCHEMA_EVOLUTION_MODE" -> "%s must be one of %s, %s, %s or %s.",
    "CF_RETENTION_GREATER_THAN_MAX_FILE_AGE" ->
      "The clean source retention must not be greater than the maximum file age.",
    "CF_CLEAN_SOURCE_ALLOW_OVERWRITES_BOTH_ON" ->
      "Clean source and allow overwrites cannot both be on.",
    "CF_UNABLE_TO_USE_INCREMENTAL_LISTING_WITH_COLON_IN_FILENAME" ->
      "Incremental listing cannot be used: file %s has a colon in its name.",
    "CF_UNABLE_TO_DERIVE_STREAM_CHECKPOINT_LOCATION" ->
      "Unable to derive the stream checkpoint location from %s.",
    "CF_INVALID_CLEAN_SOURCE_MODE" -> "Invalid clean source mode: %s",
    "CF_UNABLE_TO_LIST_EFFICIENTLY" -> "Unable to list %s efficiently.",
    "CF_MAX_MUST_BE_POSITIVE" -> "The maximum must be positive.",
    "CF_THREAD_IS_DEAD" -> "Thread %s is dead.",
    "CF_INCORRECT_SQL_PARAMS" -> "Incorrect SQL parameters: %s",
    "CF_UNABLE_TO_DETECT_FILE_FORMAT" ->
      "Unable to detect the file format of a file of %s bytes; the formats tried are %s."
  )

  /**
   * The message of errorClass with its parameters filled in, prefixed with the error class. An
   * error class without a template gets its parameters listed after it.
   */
  def getMessage(errorClass: String, messageParameters: Array[String]): String = {
    // A known class is formatted from its template, and an unknown one falls back to its
    // parameters. Either way a message is produced, so getMessage throws only when a template asks
    // for more parameters than were passed.
    val message = templates.get(errorClass) match {
      // String.format renders each %s with String.valueOf, so a null parameter prints as "null".
      // Surplus parameters are dropped, and too few throw MissingFormatArgumentException. A
      // parameter that contains "%" is inserted verbatim, not parsed again. Example:
      // CF_RESOURCE_SUFFIX_LIMIT_GCP with Array("3", "10") gives "The resource suffix must be
      // between 3 and 10 characters long."
      case Some(template) => template.format(messageParameters: _*)
      // The fallback joins the parameters with ", ": Array("a", "b") gives "a, b". An empty array
      // gives an empty string, so the final message is just "[X] ".
      case None => messageParameters.mkString(", ")
    }
    // The bracketed prefix keeps the error class in the message text. Example:
    // getMessage("CF_INVALID_ARN", Array("abc")) returns "[CF_INVALID_ARN] Invalid ARN: abc".
    s"[$errorClass] $message"
  }
}
