/*
 * Builds the typed exceptions for the cloud files source: each factory method picks an error class
 * string and an ordered array of message parameters, and hands them to one of the exception
 * classes at the bottom. Each exception class mixes in CloudFilesThrowable, exposes its error
 * class through getErrorClass, and resolves its message once, in its constructor, through
 * CloudFilesThrowableHelper.getMessage. The order of values in each parameter array must match the
 * order the message template for that error class expects, so reordering an array changes the text
 * users see. The object inherits DocsPathEdge, and methods named in errorsWithDocsLinks append a
 * documentation link built from a SparkConf through docLink and baseDocsPath.
 */
package com.nortevik.sql.cloudfiles.errors

import java.io.IOException
import java.net.URI
import java.util.ConcurrentModificationException

import com.nortevik.spark.util.CloudUtils
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.cloudfiles.options._
import com.nortevik.sql.transaction.tahoe.DocsPathEdge
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.util.UnknownFieldException
import org.apache.spark.sql.types.StructType

// =============================== Error Methods =============================== //

/**
 * Object containing all of the methods for creating errors used in cloud files.
 */
object CloudFilesErrors extends DocsPathEdge {

  /**
   * All errors which have a docs link should be added to this set.
   */
  override val errorsWithDocsLinks: Seq[String] = Seq(
    "protocolMismatch",
    "eventGridCreationFailed",
    "eventGridNotFoundError",
    "eventGridAuthorizationError"
  )

  /**
   * Plug in the link to databricks docs
   */
  override protected def baseDocsPath(conf: SparkConf): String = CloudUtils.getDatabricksDocsAddress(conf) + "/spark" +
    s"/latest/structured-streaming/"

  /**
   * Builds the docs suffix "auto-loader.html", adding "#section" only when a section is given, and
   * passes it to the inherited generateDocsLink. For example, Some("troubleshooting") yields the
   * suffix "auto-loader.html#troubleshooting", and None yields "auto-loader.html" with no anchor.
   */
  private def docLink(conf: SparkConf, section: Option[String]) =
    generateDocsLink(conf, s"auto-loader.html${section.map(s => s"#$s").getOrElse("")}")

  /**
   * The message gets four parameters in fixed order: the caller's text, the key name of the source
   * protocol version conf, the version number rendered as a decimal string, and a docs link with
   * no anchor, taken from the SparkContext's conf.
   */
  def protocolMismatch(
      spark: SparkSession,
      message: String,
      pv: Int): CloudFilesProtocolMismatchException = {
    new CloudFilesProtocolMismatchException(
      "CF_PROTOCOL_MISMATCH",
      Array(
        message,
        CLOUD_FILES_SOURCE_PROTOCOL_VERSION.key,
        pv.toString,
        docLink(spark.sparkContext.getConf, None)
      )
    )
  }

  /**
   * Takes only the conf because its single message parameter is the troubleshooting docs link; no
   * cause is attached.
   */
  def eventGridCreationFailed(conf: SparkConf): Throwable = {
    new CloudFilesException(
      "CF_EVENT_GRID_CREATION_FAILED",
      Array(docLink(conf, Some("troubleshooting")))
    )
  }

  /**
   * Wraps the underlying failure as the cause, so the original stack trace stays reachable, while
   * the message names the missing permission type followed by the troubleshooting link.
   */
  def eventGridAuthorizationError(
      conf: SparkConf, permissionType: String, cause: Throwable): Throwable = {
    new CloudFilesException(
      "CF_EVENT_GRID_AUTH_ERROR",
      Array(permissionType, docLink(conf, Some("troubleshooting"))),
      Some(cause)
    )
  }

  /**
   * Parameters go storage account, then resource group, then the troubleshooting link, and the
   * cause is kept.
   */
  def eventGridNotFoundError(
      conf: SparkConf, storageAccount: String, resourceGroup: String, cause: Throwable): Throwable = {
    new CloudFilesException(
      "CF_EVENT_GRID_NOT_FOUND_ERROR",
      Array(storageAccount, resourceGroup, docLink(conf, Some("troubleshooting"))),
      Some(cause)
    )
  }

  /**
   * Returns an UnknownFieldException, not the CloudFilesException itself; the CloudFilesException
   * is built first only to serve as its cause, so callers that match on UnknownFieldException
   * still catch it. For columns Seq("a", "b"), the inner message gets "a, b" and the outer
   * exception gets "[a, b]".
   */
  def newPartitionError(columns: Seq[String]): Throwable = {
    val t = new CloudFilesException(
      "CF_NEW_PARTITION_ERROR",
      Array(columns.mkString(", "))
    )
    new UnknownFieldException(
      columns.mkString("[", ", ", "]"), t)
  }

  /**
   * The message names the add-new-columns schema evolution mode by its display name.
   */
  def addNewNotSupported: Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_ADD_NEW_NOT_SUPPORTED",
      Array(AddNewColumns.displayName)
    )
  }

  /**
   * The message parameter is the partition columns option name, not text from the error; the error
   * itself is attached only as the cause.
   */
  def partitionInferenceError(error: Throwable): Throwable = {
    new CloudFilesException(
      "CF_PARTITON_INFERENCE_ERROR",
      Array(CloudFilesOptionsBase.PARTITION_COLUMNS),
      Some(error)
    )
  }

  /**
   * Uses the same partition columns option name as its message parameter and keeps the runtime
   * error as the cause.
   */
  def duplicateColumnInData(
      error: RuntimeException): Throwable = {
    new CloudFilesException(
      "CF_DUPLICATE_COLUMN_IN_DATA",
      Array(CloudFilesOptionsBase.PARTITION_COLUMNS),
      Some(error)
    )
  }

  /**
   * Includes the schema's treeString so the message shows the full nested schema that lacks the
   * column.
   */
  def missingPartitionColumnError(colName: String, schema: StructType): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_MISSING_PARTITION_COLUMN_ERROR",
      Array(colName, schema.treeString)
    )
  }

  /**
   * Has no message parameters, so the message comes from the error class template alone.
   */
  def missingMetadataFileError: Throwable = {
    new CloudFilesIllegalStateException("CF_MISSING_METADATA_FILE_ERROR")
  }

  /**
   * Each key is given the "cloudFiles." prefix and the keys are joined with newline plus tab. For
   * example, Seq("foo", "bar") becomes "cloudFiles.foo\n\tcloudFiles.bar", and an empty Seq gives
   * an empty string. The validate-options name follows as the second parameter.
   */
  def unknownOptionKeysError(unknownOptions: Seq[String]): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_UNKNOWN_OPTION_KEYS_ERROR",
      Array(
        unknownOptions.map("cloudFiles." + _).mkString("\n\t"),
        CloudFilesOptionsBase.VALIDATE_OPTIONS
      )
    )
  }

  /**
   * Formats the conflicting auth keys the same way as the unknown option keys, then passes the
   * use-notifications and validate-options names as the second and third parameters.
   */
  def ambiguousAuthOptionsError(authOptions: Seq[String]): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_AMBIGUOUS_AUTH_OPTIONS_ERROR",
      Array(
        authOptions.map("cloudFiles." + _).mkString("\n\t"),
        CloudFilesOptionsBase.USE_NOTIFICATIONS,
        CloudFilesOptionsBase.VALIDATE_OPTIONS
      )
    )
  }

  /**
   * Takes no input; the message is filled only with the two option names whose settings conflict.
   */
  def ambiguousIncrementalListingModeError: Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_AMBIGUOUS_INCREMENTAL_LISTING_MODE_ERROR",
      Array(
        CloudFilesOptionsBase.USE_INCREMENTAL_LISTING,
        CloudFilesOptionsBase.USE_NOTIFICATIONS
      )
    )
  }

  def unsupportedFormatForSchemaInference(format: String): Throwable = {
    new CloudFilesUnsupportedOperationException(
      "CF_UNSUPPORTED_FORMAT_FOR_SCHEMA_INFERENCE",
      Array(format)
    )
  }

  /**
   * The mode's display name goes first and the format second, which is the reverse of the argument
   * order.
   */
  def unsupportedSchemaEvolutionMode(
      format: String, mode: SchemaEvolutionMode): Throwable = {
    new CloudFilesUnsupportedOperationException(
      "CF_UNSUPPORTED_SCHEMA_EVOLUTION_MODE",
      Array(mode.displayName, format)
    )
  }

  /**
   * The message parameters come from the options object: the file format as the user gave it, then
   * the raw path.
   */
  def failedToInferSchema(sourceOptions: CloudFilesOptionsBase): Throwable = {
    new CloudFilesAnalysisException(
      "CF_FAILED_TO_INFER_SCHEMA",
      Array(sourceOptions.fileFormatInput, sourceOptions.rawPath)
    )
  }

  /**
   * The conflicting column goes first, then the whole schema hints string, which is the reverse of
   * the argument order.
   */
  def invalidSchemaHintsOption(schemaHints: String, conflictColumn: String): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_INVALID_SCHEMA_HINTS_OPTION",
      Array(conflictColumn, schemaHints)
    )
  }

  def invalidSchemaHintColumn(conflictColumn: String): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_INVALID_SCHEMA_HINT_COLUMN",
      Array(conflictColumn)
    )
  }

  /**
   * This is the only factory that returns an IOException subtype; the write failure is passed
   * through as the cause.
   */
  def failedToWriteToSchemaLog(path: String, cause: IOException): Throwable = {
    new CloudFilesIOException(
      "CF_FAILED_TO_WRITE_TO_SCHEMA_LOG",
      Array(path),
      cause
    )
  }

  def failedToEvolveSchema: Throwable = {
    new CloudFilesUnsupportedOperationException("CF_FAILED_TO_EVOLVE_SCHEMA")
  }

  def emptyDirForSchemaInference(path: String): Throwable = {
    new CloudFilesException("CF_EMPTY_DIR_FOR_SCHEMA_INFERENCE", Array(path))
  }

  def pathDoesNotExistForSchemaInference(path: String): Throwable = {
    new CloudFilesException("CF_PATH_DOES_NOT_EXIST_FOR_SCHEMA_INFERENCE", Array(path))
  }

  /**
   * When topicBucket is None, the second parameter is an empty string. When it is Some("b"), it is
   * a sentence naming bucket `b` with a leading space, so it reads as an addition to the
   * template's text.
   */
  def failedToCreatePubSubTopic( topicName: String, topicBucket: Option[String]): Throwable = {
    val reason = topicBucket.map(
      bucket => s" This GCP PubSub topic is already associated with another bucket: `$bucket`."
    ).getOrElse("")
    new CloudFilesException(
      "CF_FAILED_TO_CREATED_PUBSUB_TOPIC",
      Array(topicName, reason)
    )
  }

  /**
   * Passes all three names through unchanged, in argument order.
   */
  def failedToCreatePubSubSubscription(
      subscriptionName: String, topic: String, topName: String): Throwable = {
    new CloudFilesException(
      "CF_FAILED_TO_CREATED_PUBSUB_SUBSCRIPTION",
      Array(subscriptionName, topic, topName)
    )
  }

  def samePubSubTopicNewKeyPrefix(
    topic: String, keyPrefix: String, oldKeyPrefix: String): Throwable = {
    new CloudFilesException(
      "CF_SAME_PUB_SUB_TOPIC_NEW_KEY_PREFIX",
      Array(topic, keyPrefix, oldKeyPrefix))
  }

  /**
   * The notification id is placed first even though it is the last argument, followed by the
   * bucket and then the topic.
   */
  def failedToDeleteGCPNotification(
      bucketName: String, topicName: String, notificationId: String): Throwable = {
      new CloudFilesException(
        "CF_FAILED_TO_DELETE_GCP_NOTIFICATION",
        Array(notificationId, bucketName, topicName))
  }

  /**
   * The parameters are the number of subscriptions, the topic, and the names listed one per line.
   * For example, Seq("s1", "s2") gives "2" and "s1\ns2".
   */
  def foundMultipleAutoLoaderPubSubSubscriptions(
      topicName: String, subscriptionNames: Seq[String]): Throwable = {
    val subscriptionList = subscriptionNames.mkString("\n")
    new CloudFilesException(
      "CF_FOUND_MULTIPLE_AUTOLOADER_PUBSUB_SUBSCRIPTIONS",
      Array(subscriptionNames.length.toString, topicName, subscriptionList)
    )
  }

  def regionNotFound: Throwable = {
    new CloudFilesIllegalArgumentException("CF_REGION_NOT_FOUND_ERROR")
  }

  def resourceSuffixEmpty: Throwable = {
    new CloudFilesIllegalArgumentException("CF_RESOURCE_SUFFIX_EMPTY")
  }

  def resourceSuffixInvalidCharAws: Throwable = {
    new CloudFilesIllegalArgumentException("CF_RESOURCE_SUFFIX_INVALID_CHAR_AWS")
  }

  def resourceSuffixInvalidCharAzure: Throwable = {
    new CloudFilesIllegalArgumentException("CF_RESOURCE_SUFFIX_INVALID_CHAR_AZURE")
  }

  /**
   * Unlike the AWS and Azure variants, this one fills the template with the literal character "%".
   */
  def resourceSuffixInvalidCharGcp: Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_RESOURCE_SUFFIX_INVALID_CHAR_GCP",
      Array("%"))
  }

  /**
   * The limit is rendered as a decimal string for the message.
   */
  def resourceSuffixLimit(limit: Int): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_RESOURCE_SUFFIX_LIMIT",
      Array(limit.toString))
  }

  /**
   * Both bounds are rendered as decimal strings, lower bound first.
   */
  def resourceSuffixLimitGcp(lowerLimit: Int, upperLimit: Int): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_RESOURCE_SUFFIX_LIMIT_GCP",
      Array(lowerLimit.toString, upperLimit.toString))
  }

  /**
   * The restricted keys are joined with ", " into a single parameter after the offending key.
   */
  def restrictedGCPResourceTagKey(
      key: String, restrictedKeys: Seq[String]): Throwable = {
    new CloudFilesException(
      "CF_RESTRICTED_GCP_RESOURCE_TAG_KEY",
      Array(key, restrictedKeys.mkString(", "))
    )
  }

  def invalidArn(arn: String): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_INVALID_ARN",
      Array(arn))
  }

  def invalidGCPResourceTagKey(key: String): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_INVALID_GCP_RESOURCE_TAG_KEY",
      Array(key))
  }

  def invalidGCPResourceTagValue(value: String): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_INVALID_GCP_RESOURCE_TAG_VALUE",
      Array(value))
  }

  /**
   * The four arguments fill the template's parameters in the same order they are passed.
   */
  def gcpAuthentication(
      clientEmail: String,
      client: String,
      privateKey: String,
      privateKeyId: String): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_GCP_AUTHENTICATION",
      Array(clientEmail, client, privateKey, privateKeyId))
  }

  /**
   * Count goes first, then the maximum, both as decimal strings; the labels variant below uses the
   * same order.
   */
  def gcpResourceTagsCountExceeded(count: Int, max: Int): Throwable = {
    new CloudFilesException(
      "CF_GCP_RESOURCE_TAGS_COUNT_EXCEEDED",
      Array(count.toString, max.toString))
  }

  def gcpLabelsCountExceeded(count: Int, max: Int): Throwable = {
    new CloudFilesException(
      "CF_GCP_LABELS_COUNT_EXCEEDED",
      Array(count.toString, max.toString))
  }

  /**
   * Each (id, prefix) pair becomes the line "id, prefix", and the lines are joined with newlines.
   * The topic comes before the bucket in the parameters, which is the reverse of the argument
   * order. For example, Seq(("n1", "p/")) gives "n1, p/".
   */
  def multiplePubSubNotificationsForTopic(
      bucketName: String,
      topicName: String,
      notificationIdsToPrefixes: Seq[(String, String)]): Throwable = {
    val notificationList = notificationIdsToPrefixes
      .map {
        case (id, prefix) => s"$id, $prefix"
      }
      .mkString("\n")
    new CloudFilesException(
      "CF_MULTIPLE_PUBSUB_NOTIFICATIONS_FOR_TOPIC",
      Array(topicName, bucketName, notificationList)
    )
  }

  def missingSchemaInPathlessMode: Throwable = {
    new CloudFilesIllegalArgumentException("CF_MISSING_SCHEMA_IN_PATHLESS_MODE")
  }

  def invalidCheckpoint: Throwable = {
    new CloudFilesIllegalArgumentException("CF_INVALID_CHECKPOINT")
  }

  def incompleteMetadataFile: Throwable = {
    new CloudFilesIllegalStateException("CF_INCOMPLETE_METADATA_FILE_IN_CHECKPOINT")
  }

  /**
   * The metadata file path is rendered with Path.toString, and the concurrent failure is kept as
   * the cause.
   */
  def metadataFileConcurrentlyUsed(metadataFile: Path, cause: Throwable): Throwable = {
    new CloudFilesConcurrentModificationException(
      "CF_METADATA_FILE_CONCURRENTLY_USED",
      Array(metadataFile.toString),
      cause
    )
  }

  def logFileMalformed(text: String): Throwable = {
    new CloudFilesIllegalStateException(
      "CF_LOG_FILE_MALFORMED",
      Array(text)
    )
  }

  /**
   * The maximum supported version goes first, then the version found, which is the reverse of the
   * argument order.
   */
  def unsupportedLogVersion(maxSupportedVersion: Int, version: Int): Throwable = {
    new CloudFilesIllegalStateException(
      "CF_UNSUPPORTED_LOG_VERSION",
      Array(maxSupportedVersion.toString, version.toString)
    )
  }

  def sourceDirectoryPathRequired: Throwable =
    new CloudFilesIllegalArgumentException("CF_SOURCE_DIRECTORY_PATH_REQUIRED")

  def incompleteLogFileInSchemaLog: Throwable = {
    new CloudFilesIllegalStateException("CF_INCOMPLETE_LOG_FILE_IN_SCHEMA_LOG")
  }

  def cannotEvolveSchemaLogEmpty(path: String): Throwable = {
    new CloudFilesIllegalStateException("CF_CANNOT_EVOLVE_SCHEMA_LOG_EMPTY", Array(path))
  }

  /**
   * The raw JSON that failed to parse is embedded in the message.
   */
  def failedToDeserializePersistedSchema(schemaJson: String): Throwable = {
    new CloudFilesIllegalStateException(
      "CF_FAILED_TO_DESERIALIZE_PERSISTED_SCHEMA",
      Array(schemaJson)
    )
  }

  /**
   * Both the path as given and its resolved URI are shown, so the message makes clear how the path
   * was resolved. The three extraction errors that follow use the same pair of parameters.
   */
  def sourceUnsupported(path: String, resolvedUri: URI): Throwable = {
    new CloudFilesUnsupportedOperationException(
      "CF_SOURCE_UNSUPPORTED",
      Array(path, resolvedUri.toString)
    )
  }

  def unableToExtractBucketInfo(path: String, resolvedUri: URI): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_UNABLE_TO_EXTRACT_BUCKET_INFO",
      Array(path, resolvedUri.toString)
    )
  }

  def unableToExtractKeyInfo(path: String, resolvedUri: URI): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_UNABLE_TO_EXTRACT_KEY_INFO",
      Array(path, resolvedUri.toString)
    )
  }

  /**
   * Returns an unsupported-operation error rather than an illegal-argument error, unlike the
   * neighbouring extraction failures.
   */
  def cannotResolveContainerName(resolvedPath: String, resolvedUri: URI): Throwable = {
    new CloudFilesUnsupportedOperationException(
      "CF_CANNOT_RESOLVE_CONTAINER_NAME",
      Array(resolvedPath, resolvedUri.toString)
    )
  }

  def unableToExtractStorageAccountInfo(path: String, resolvedUri: URI): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_UNABLE_TO_EXTRACT_STORAGE_ACCOUNT_INFO",
      Array(path, resolvedUri.toString)
    )
  }

  def azureStorageSuffixesRequired: Throwable = {
    new CloudFilesIllegalArgumentException("CF_AZURE_STORAGE_SUFFIXES_REQUIRED")
  }

  def failedToCheckStreamNew: Throwable = {
    new CloudFilesIllegalStateException("CF_FAILED_TO_CHECK_STREAM_NEW")
  }

  def periodicBackfillNotSupported: Throwable = {
    new CloudFilesUnsupportedOperationException("CF_PERIODIC_BACKFILL_NOT_SUPPORTED")
  }

  def cannotRunDirectoryListing: Throwable = {
    new CloudFilesIllegalStateException("CF_CANNOT_RUN_DIRECTORY_LISTING")
  }

  /**
   * The three strings fill the template in argument order: store type, event, and source.
   */
  def bucketMismatch(storeType: String, fileEvent: String, source: String): Throwable = {
    new CloudFilesIllegalStateException(
      "CF_BUCKET_MISMATCH",
      Array(storeType, fileEvent, source))
  }

  def prefixMismatch(key: String, prefix: String): Throwable = {
    new CloudFilesIllegalStateException(
      "CF_PREFIX_MISMATCH",
      Array(key, prefix))
  }

  /**
   * Takes no parameters; the error class template supplies the whole message.
   */
  def lastestOffsetReadLimitRequired: Throwable =
    new CloudFilesUnsupportedOperationException("CF_LATEST_OFFSET_READ_LIMIT_REQUIRED")

  def unknownReadLimit(readLimit: String): Throwable =
    new CloudFilesUnsupportedOperationException("CF_UNKNOWN_READ_LIMIT", Array(readLimit))

  /**
   * The store path is rendered with its own toString.
   */
  def eventNotificationNotSupported(cloudStore: CloudObjectStorePath): Throwable =
    new CloudFilesUnsupportedOperationException(
      "CF_EVENT_NOTIFICATION_NOT_SUPPORTED",
      Array(cloudStore.toString)
    )

  def fileFormatRequired: Throwable =
    new CloudFilesIllegalArgumentException("CF_FILE_FORMAT_REQUIRED")

  /**
   * Defines a local generateDocsLink that shadows the inherited one and builds links from the docs
   * address root instead of from the structured-streaming base path. On Azure it strips ".html",
   * so "delta/tutorial.html#read" becomes "delta/tutorial#read".
   */
  def useDeltaFormat(conf: SparkConf): Throwable = {
    def generateDocsLink(suffix: String): String = {
      // On Azure, the .html extension is dropped from the docs path
      val newSuffix = if (suffix.contains(".html") && CloudUtils.isAzure(conf)) {
        suffix.replace(".html", "")
      } else {
        suffix
      }
      CloudUtils.getDatabricksDocsAddress(conf) + s"/$newSuffix"
    }

    val deltaDocSuffix = "delta/tutorial.html#read"
    val streamingDeltaDocSuffix = "structured-streaming/delta-lake.html#table-streaming-reads-and-writes"
    new CloudFilesIllegalArgumentException(
      "CF_USE_DELTA_FORMAT",
      Array(generateDocsLink(deltaDocSuffix), generateDocsLink(streamingDeltaDocSuffix))
    )
  }

  /**
   * Unlike most illegal-argument factories here, this one keeps the lookup failure as the cause.
   */
  def failedToFindProvider(fileFormatInput: String, cause: Throwable): Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_FAILED_TO_FIND_PROVIDER",
      Array(fileFormatInput),
      cause
    )
  }

  /**
   * Lists the schema evolution option name followed by the display names of all four accepted
   * modes, so the message shows every valid choice.
   */
  def invalidSchemaEvolutionMode: Throwable = {
    new CloudFilesIllegalArgumentException(
      "CF_INVALID_SCHEMA_EVOLUTION_MODE",
      Array(
        CloudFilesOptionsBase.SCHEMA_EVOLUTION_MODE,
        AddNewColumns.displayName,
        FailOnNewColumns.displayName,
        Rescue.displayName,
        NoEvolution.displayName
      )
    )
  }

  def retentionGreaterThanMaxFileAge: Throwable =
    new CloudFilesIllegalArgumentException("CF_RETENTION_GREATER_THAN_MAX_FILE_AGE")

  def cleanSourceAllowOverwritesBothOn: Throwable =
    new CloudFilesIllegalArgumentException("CF_CLEAN_SOURCE_ALLOW_OVERWRITES_BOTH_ON")

  /**
   * The offending file path is the only message parameter.
   */
  def unableToUseIncrementalListingWithColonInFileName(filePath: String): Throwable =
    new CloudFilesException("CF_UNABLE_TO_USE_INCREMENTAL_LISTING_WITH_COLON_IN_FILENAME", Array(filePath))

  def unableDeriveStreamCheckpointLocation(sourceCheckpointLocation: String): Throwable =
    new CloudFilesIllegalArgumentException("CF_UNABLE_TO_DERIVE_STREAM_CHECKPOINT_LOCATION",
      Array(sourceCheckpointLocation))

  /**
   * Option.toString is used, so the message shows "Some(x)" for a value and "None" for an absent
   * one.
   */
  def invalidCleanSourceMode(value: Option[String]): Throwable =
    new CloudFilesIllegalArgumentException("CF_INVALID_CLEAN_SOURCE_MODE", Array(value.toString))

  /**
   * The path is rendered with Hadoop Path.toString.
   */
  def unableToListEfficiently(path: Path): Throwable =
    new CloudFilesException("CF_UNABLE_TO_LIST_EFFICIENTLY", Array(path.toString))

  def maxMustBePositive: Throwable =
    new CloudFilesIllegalArgumentException("CF_MAX_MUST_BE_POSITIVE")

  /**
   * The thread name is embedded so the message can name which thread is dead.
   */
  def threadIsDead(threadName: String): Throwable =
    new CloudFilesException("CF_THREAD_IS_DEAD", Array(threadName))

  def incorrectSQLParams(params: String): Throwable = {
    new CloudFilesIllegalArgumentException("CF_INCORRECT_SQL_PARAMS", Array(params))
  }

  /**
   * The file size is rendered as a decimal string, and the formats arrive already joined into one
   * string by the caller.
   */
  def unableToDetectFileFormat(fileSize: Long, formats: String): Throwable = {
    new CloudFilesUnsupportedOperationException("CF_UNABLE_TO_DETECT_FILE_FORMAT", Array(fileSize.toString, formats))
  }
}

// ============================= Runtime Exception ============================= //

class CloudFilesException(
    errorClass: String,
    messageParameters: Array[String],
    cause: Option[Throwable] = None)
    extends RuntimeException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters),
      cause.getOrElse(null)
    ) with CloudFilesThrowable {
  /**
   * The optional cause is unwrapped to null when absent, because the RuntimeException constructor
   * takes a nullable cause rather than an Option.
   */
  def getErrorClass(): String = errorClass
}

// ================================ Exceptions ================================= //

class CloudFilesIllegalArgumentException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty,
    cause: Throwable = null)
    extends IllegalArgumentException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters),
      cause
    ) with CloudFilesThrowable {
  /**
   * Defaults allow an error class alone; the cause is passed straight through and may be null.
   */
  override def getErrorClass(): String = errorClass
}

/**
 * Has no cause parameter, so any originating failure cannot be attached to this type.
 */
class CloudFilesIllegalStateException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty)
    extends IllegalStateException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters)
    ) with CloudFilesThrowable {
  override def getErrorClass(): String = errorClass
}

/**
 * Also has no cause parameter; CloudFilesProtocolMismatchException extends this class, so it
 * inherits the same error class handling.
 */
class CloudFilesUnsupportedOperationException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty)
    extends UnsupportedOperationException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters)
    ) with CloudFilesThrowable {
  override def getErrorClass(): String = errorClass
}

/**
 * Passes only the resolved message to AnalysisException's constructor.
 */
class CloudFilesAnalysisException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty)
  extends AnalysisException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters)
    ) with CloudFilesThrowable {
  override def getErrorClass(): String = errorClass
}

/**
 * Carries a nullable cause alongside the resolved message.
 */
class CloudFilesIOException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty,
    cause: Throwable = null)
  extends IOException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters), cause
    ) with CloudFilesThrowable {
  override def getErrorClass(): String = errorClass
}

/**
 * Like the IO variant, it passes the resolved message and a nullable cause to its standard base
 * class.
 */
class CloudFilesConcurrentModificationException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty,
    cause: Throwable = null)
  extends ConcurrentModificationException(
      CloudFilesThrowableHelper.getMessage(errorClass, messageParameters), cause
    ) with CloudFilesThrowable {
  /**
   * Returns the error class the instance was built with, the same as every sibling class.
   */
  override def getErrorClass(): String = errorClass
}

// ============================ Use Case Exceptions ============================ //

case class CloudFilesProtocolMismatchException(
    errorClass: String,
    messageParameters: Array[String] = Array.empty)
  extends CloudFilesUnsupportedOperationException(errorClass, messageParameters)
