/*
 * Turns the string options of a cloud-files source into typed, checked settings, resolving the
 * user's path to a storage URI and deriving its store kind, bucket or container, key prefix,
 * storage account and path-rewrite map from it. Almost every member is lazy, so a missing or bad
 * option throws only when that member is first read, and any path-derived member throws
 * sourceDirectoryPathRequired when no path option was given. Tuning options go through getOption
 * with a key, a default, a parser, a predicate and a hint for the error. The companion object
 * classifies URIs by scheme, extracts bucket, container and account names, and splits glob paths
 * into literal pieces.
 */
package com.nortevik.sql.cloudfiles.options

import java.net.URI
import java.util.Locale

import com.nortevik.sql.cloudfiles.errors.CloudFilesErrors
import com.nortevik.sql.cloudfiles.utils.PathProcessor
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.ScalaObjectMapper

import org.apache.spark.network.util.JavaUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SharedStateEdge._
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap

class CloudFilesSetupOptions(
    parameters: Map[String, String]
) extends CloudFilesAuthOptions(parameters)
    with MessageFetcherOptions {

  /**
   * Case-insensitive view of the options, so "Path" and "path" find the same entry; the queue,
   * rewrite and logging members all read through it.
   */
  override val caseInsensitiveParams: CaseInsensitiveMap[String] =
    CaseInsensitiveMap(parameters)

  /**
   * Captured when the object is built, so a SparkSession must be active or default at that point.
   */
  val sqlContext = SparkSession.active.sqlContext

  lazy val rawPath = Option(caseInsensitiveParams)
      .flatMap(_.get(CloudFilesOptionsBase.PATH_KEY))
      .getOrElse {
        throw CloudFilesErrors.sourceDirectoryPathRequired
      }

  /**
   * Asks the session's log store to map the path onto physical storage; a store that throws
   * UnsupportedOperationException falls back to qualifying the path against its Hadoop filesystem,
   * which fills in scheme and authority for a path that lacks them.
   */
  private def resolvePathOnPhysicalStorage(pathStr: String): URI = {
    val path = new org.apache.hadoop.fs.Path(pathStr)
    try {
      sqlContext.sparkSession.sharedState.logStore
        .resolvePathOnPhysicalStorage(path, sqlContext.sparkSession.sessionState.newHadoopConf())
        .toUri
    } catch {
      case _: UnsupportedOperationException =>
        path
          .getFileSystem(sqlContext.sparkSession.sessionState.newHadoopConf())
          .makeQualified(path)
          .toUri
    }
  }

  /**
   * Built from the full path, glob characters included, and used only to choose pathType.
   */
  protected lazy val rawResolvedUri: URI = resolvePathOnPhysicalStorage(rawPath)

  lazy val pathType: CloudObjectStorePath = {
    if (CloudFilesSetupOptionsUtils.isS3Path(rawResolvedUri)) {
      S3Path
    } else if (CloudFilesSetupOptionsUtils.isWasbPath(rawResolvedUri)) {
      WASBPath
    } else if (CloudFilesSetupOptionsUtils.isAbfsPath(rawResolvedUri)) {
      ABFSPath
    } else if (CloudFilesSetupOptionsUtils.isAdlPath(rawResolvedUri)) {
      ADLPath
    } else if (CloudFilesSetupOptionsUtils.isGcsPath(rawResolvedUri)) {
      GCSPath
    } else if (CloudFilesSetupOptionsUtils.isLocalPath(rawResolvedUri)) {
      LocalPath
    } else if (CloudFilesSetupOptionsUtils.isDbfsV1Path(rawResolvedUri)) {
      DBFSV1Path
    } else if (CloudFilesSetupOptionsUtils.isIDBFSPath(rawResolvedUri)) {
      IDBFSPath
    } else {
      throw CloudFilesErrors.sourceUnsupported(path, resolvedUri)
    }
  }

  /**
   * Literal directory in front of the first glob segment, always ending in "/"; bucket, key prefix
   * and rewrites are derived from this, not from rawPath.
   */
  lazy val path = CloudFilesSetupOptionsUtils.getNonGlobDirectory(rawPath)
  lazy val nonGlobSubstrings = CloudFilesSetupOptionsUtils.getNonGlobSubstrings(rawPath)

  protected lazy val resolvedUri: URI = resolvePathOnPhysicalStorage(path)

  private lazy val resolvedPath = resolvedUri.toString

  /**
   * Both Azure suffix loaders are passed, so the call never raises the missing-suffix error; a
   * None or empty name raises unableToExtractBucketInfo instead.
   */
  lazy val bucketOrContainer: String =
    CloudFilesSetupOptionsUtils
      .resolveBucketOrContainer(
        resolvedUri,
        Some(() => loadBlobEndpointSuffix()),
        Some(() => loadAdlsEndpointSuffix())
      )
      .filterNot(_.isEmpty)
      .getOrElse {
        throw CloudFilesErrors.unableToExtractBucketInfo(path, resolvedUri)
      }

  lazy val keyPrefix: String = {
    val key = resolvedUri.getPath
    if (key == null) {
      throw CloudFilesErrors.unableToExtractKeyInfo(path, resolvedUri)
    }
    val trimmed = key.stripPrefix("/")
    assert(!trimmed.endsWith("/"), s"resolved key should not end with '/': $key")
    if (trimmed.isEmpty) trimmed else s"$trimmed/"
  }

  lazy val streamCheckpointLocation: Option[String] = None

  lazy val startupDelayMs: Int = getOption[Int](
    CloudFilesOptionsBase.STARTUP_DELAY_MS,
    CloudFilesOptionsBase.STARTUP_DELAY_MS_DEFAULT,
    _.toInt,
    _ > 0,
    "needs to be a positive integer."
  )

  /**
   * Lowercased once so every option key can be compared case-insensitively against it.
   */
  private val wholePrefix: String =
    (optionPrefix + CloudFilesOptionsBase.RESOURCE_TAG_PREFIX).toLowerCase(Locale.ROOT)

  /**
   * Reads the raw parameters so the tag name after the prefix keeps its original case: with a
   * whole prefix of "ab." the key "AB.Owner" yields tag "Owner".
   */
  val resourceTags: Map[String, String] = {
    parameters.collect {
      case (key, value) if key.toLowerCase(Locale.ROOT).startsWith(wholePrefix) =>
        key.substring(wholePrefix.length) -> value
    }
  }

  /**
   * Checks the key without forcing rawPath, so callers can test before touching any path-derived
   * member.
   */
  def isPathProvided: Boolean = {
    caseInsensitiveParams.contains(CloudFilesOptionsBase.PATH_KEY)
  }

  /**
   * Queue identifiers are looked up under "cloudFiles." plus the auth option name; any letter case
   * of the key matches.
   */
  lazy val providedSqsUrl: Option[String] = {
    caseInsensitiveParams.get(s"cloudFiles.${CloudFilesAuthOptions.QUEUE_URL}")
  }
  lazy val providedAqsName: Option[String] = {
    caseInsensitiveParams.get(s"cloudFiles.${CloudFilesAuthOptions.QUEUE_NAME}")
  }
  lazy val providedPubSubSubscription: Option[String] = {
    caseInsensitiveParams.get(s"cloudFiles.${CloudFilesAuthOptions.SUBSCRIPTION}")
  }

  lazy val providedLocalQueueName: Option[String] = {
    caseInsensitiveParams.get(s"cloudFiles.${CloudFilesAuthOptions.LOCAL_QUEUE_NAME}")
  }

  /**
   * Rewrite map from bucket prefix to an absolute, qualified location, combining an implicit entry
   * for the source bucket with the user's JSON option.
   */
  lazy val prefixMap: Map[String, String] = {
    val implicitMap = if (isPathProvided && path.endsWith(keyPrefix)) {
      Map(s"$bucketOrContainer/" -> path.stripSuffix(keyPrefix))
    } else {
      Map.empty
    }
    val rawPrefixMap =
      // The JSON map is appended after the implicit one, so a user entry with the same key
      // replaces it.
      implicitMap ++ getOption[Map[String, String]](
        CloudFilesOptionsBase.PATH_REWRITES_KEY,
        CloudFilesOptionsBase.EMPTY_JSON,
        content => CloudFilesSetupOptionsUtils.mapper.readValue[Map[String, String]](content),
        m => PathProcessor.validatePrefixMap(m),
        "needs to be a json representation of a string to string map."
      )

    // Normalize paths
    val conf = sqlContext.sparkSession.sessionState.newHadoopConf()
    rawPrefixMap.mapValues { p =>
      val hadoopPath = new org.apache.hadoop.fs.Path(p)
      // A relative rewrite target fails with IllegalArgumentException rather than being qualified
      // against the working directory.
      require(hadoopPath.isAbsolute, s"Failed to normalize path: $p. Needs to be an absolute path.")
      hadoopPath.getFileSystem(conf).makeQualified(hadoopPath).toString
    }
  }

  lazy val resourceSuffix: Option[String] = {
    caseInsensitiveParams.get(s"cloudFiles.${CloudFilesOptionsBase.RESOURCE_SUFFIX}")
  }

  /**
   * Duration strings become whole seconds, so "2m" gives 120; zero is accepted.
   */
  override lazy val fetchIntervalSeconds: Long = getOption[Int](
    CloudFilesOptionsBase.QUEUE_FETCH_INTERVAL,
    CloudFilesOptionsBase.QUEUE_FETCH_INTERVAL_DEFAULT,
    JavaUtils.timeStringAsSec(_).toInt,
    _ >= 0,
    "needs to be a duration string such as '10s' for 10 seconds or '2m' for 2 minutes."
  )

  /**
   * Both bounds are checked: 0 is rejected and the limit itself is allowed.
   */
  override lazy val maxNumberOfMessages: Int = getOption[Int](
    CloudFilesOptionsBase.MAX_MESSAGES_PER_FETCH,
    CloudFilesOptionsBase.MAX_MESSAGES_PER_FETCH_DEFAULT,
    _.toInt,
    r => r > 0 && r <= CloudFilesOptionsBase.MAX_MESSAGES_PER_FETCH_LIMIT,
    s"needs to be an integer in the range (0,${CloudFilesOptionsBase.MAX_MESSAGES_PER_FETCH_LIMIT}]."
  )

  override lazy val deletionErrorRetries: Int = getOption[Int](
    CloudFilesOptionsBase.DELETION_ERROR_RETRIES,
    CloudFilesOptionsBase.DELETION_ERROR_RETRIES_DEFAULT,
    _.toInt,
    _ >= 0,
    "needs to be an integer greater than or equal to 0."
  )

  override lazy val deletionTimeoutMs: Long = getOption[Long](
    CloudFilesOptionsBase.DELETION_TIMEOUT_MS,
    CloudFilesOptionsBase.DELETION_TIMEOUT_MS_DEFAULT,
    _.toLong,
    _ >= 10,
    "needs to be at least 10 milliseconds"
  )

  /**
   * Option(p) turns a null into None, and the predicate's getOrElse(1) lets None pass, so an unset
   * option yields None while a set value must be from 1 to 256.
   */
  override lazy val fetchParallelism: Option[Int] = {
    getOption[Option[Int]](
      CloudFilesOptionsBase.FETCH_PARALLELISM,
      null,
      p => Option(p).map(_.toInt),
      p => p.getOrElse(1) <= 256 && p.getOrElse(1) > 0,
      "needs to be an integer in the range (0,256], or not set."
    )
  }

  /**
   * Same parsing and range as fetchParallelism.
   */
  override lazy val deletionParallelism: Option[Int] = {
    getOption[Option[Int]](
      CloudFilesOptionsBase.DELETION_PARALLELISM,
      null,
      p => Option(p).map(_.toInt),
      p => p.getOrElse(1) <= 256 && p.getOrElse(1) > 0,
      "needs to be an integer in the range (0,256], or not set."
    )
  }

  override lazy val fetchScaling: String = {
    getOption[String](
      CloudFilesOptionsBase.FETCH_SCALING,
      CloudFilesOptionsBase.FETCH_SCALING_DEFAULT,
      _.toString,
      f => FetchScalingMode.ALL_OPTIONS.contains(f),
      s"needs to be one of [${FetchScalingMode.ALL_OPTIONS.mkString(", ")}]"
    )
  }

  lazy val deletionBatchSize: Int = getOption[Int](
    CloudFilesOptionsBase.DELETION_BATCH_SIZE,
    CloudFilesOptionsBase.DELETION_BATCH_SIZE_DEFAULT,
    _.toInt,
    _ > 0,
    "needs to be a positive integer."
  )

  /**
   * The upper bound is exclusive, so 43200 itself is rejected even though the message names it.
   */
  override lazy val visibilityTimeout: Long = getOption[Long](
    CloudFilesOptionsBase.VISIBILITY_TIMEOUT,
    CloudFilesOptionsBase.VISIBILITY_TIMEOUT_DEFAULT,
    _.toLong,
    r => r >= 30 && r < 12 * 60 * 60,
    "needs to be between 30 and 43200 (12 hours)."
  )

  /**
   * The predicate accepts everything; a value that is not "true" or "false" fails inside toBoolean
   * instead.
   */
  lazy val includeDeleteEvents: Boolean = getOption[Boolean](
    CloudFilesOptionsBase.INCLUDE_DELETE_EVENTS,
    CloudFilesOptionsBase.INCLUDE_DELETE_EVENTS_DEFAULT,
    _.toBoolean,
    _ => true,
    "needs to be a boolean."
  )

  def containerName: String = {
    if (CloudFilesSetupOptionsUtils.isWasbPath(resolvedUri) ||
      CloudFilesSetupOptionsUtils.isAbfsPath(resolvedUri)) {
      resolvedUri.getUserInfo
    } else {
      throw CloudFilesErrors.cannotResolveContainerName(resolvedPath, resolvedUri)
    }
  }

  /**
   * With a path, the account comes from the resolved host; without one, the base class decides.
   */
  override def storageAccount: String = {
    if (isPathProvided) {
      CloudFilesSetupOptionsUtils
        .resolveStorageAccount(
          resolvedUri,
          () => loadBlobEndpointSuffix(),
          () => loadAdlsEndpointSuffix()
        )
        .getOrElse {
          throw CloudFilesErrors.unableToExtractStorageAccountInfo(path, resolvedUri)
        }
    } else {
      super.storageAccount
    }
  }

  /**
   * Drops every auth option key, lowercased to match the map's keys, so credentials stay out of
   * logged options.
   */
  lazy val filteredOptionsForLogging: CaseInsensitiveMap[String] = {
    CaseInsensitiveMap(caseInsensitiveParams -- CloudFilesAuthOptions.validOptionKeys.map { x =>
      s"cloudfiles.${x.toLowerCase(Locale.ROOT)}"
    })
  }

  lazy val useStrictGlobber = getOption[Boolean](
    CloudFilesOptionsBase.STRICT_GLOBBER,
    CloudFilesOptionsBase.STRICT_GLOBBER_DEFAULT,
    _.toBoolean,
    _ => true,
    "needs to be a boolean."
  )
}

/**
 * Helpers for classifying and resolving cloud storage paths.
 */
object CloudFilesSetupOptionsUtils {
  /**
   * Fixed bucket names for schemes that have no bucket or container in their URI.
   */
  val LOCAL_FILES = "local-files"
  val DBFSV1_FILES = "dbfsv1-files"
  val IDBFS_FILES = "idbfs-files"

  /**
   * The Scala module lets readValue produce a Scala Map[String, String] from JSON.
   */
  val mapper = new ObjectMapper() with ScalaObjectMapper
  mapper.registerModule(DefaultScalaModule)

  val globChars: Set[Char] = "{}[]*?\\".toSet

  /** Whether the path is a Wasb path */
  def isWasbPath(uri: URI): Boolean = {
    val uriScheme = uri.getScheme
    uriScheme == "wasb" || uriScheme == "wasbs"
  }

  /** Whether the path is a Abfs path */
  def isAbfsPath(uri: URI): Boolean = {
    val uriScheme = uri.getScheme
    uriScheme == "abfs" || uriScheme == "abfss"
  }

  /** Whether the path is a S3 path */
  def isS3Path(uri: URI): Boolean = {
    uri.getScheme == "s3"
  }

  /** Whether the path is an ADL path */
  def isAdlPath(uri: URI): Boolean = {
    uri.getScheme == "adl"
  }

  /** Whether the path is an GCS path */
  def isGcsPath(uri: URI): Boolean = {
    uri.getScheme == "gs"
  }

  /** Whether the path is an Local path */
  def isLocalPath(uri: URI): Boolean = {
    uri.getScheme == "file"
  }

  def isDbfsV1Path(uri: URI): Boolean = {
    uri.getScheme == "dbfs"
  }

  def isIDBFSPath(uri: URI): Boolean = {
    uri.getScheme == "idbfs"
  }

  /**
   * S3 and GCS call their store a bucket; every other scheme is called a container.
   */
  def storeName(uri: URI): String = {
    if (isS3Path(uri) || isGcsPath(uri)) "bucket" else "container"
  }

  /**
   * Strips ".<suffix>" from the host, loading only the suffix the scheme needs; a host without
   * that suffix is returned whole, and a null host gives None.
   */
  def resolveStorageAccount(
      uri: URI,
      loadAdlsBlobSuffix: () => String,
      loadAdlsDfsSuffix: () => String): Option[String] = {
    if (isWasbPath(uri)) {
      Option(uri.getHost).map(_.stripSuffix(s".${loadAdlsBlobSuffix()}"))
    } else if (isAbfsPath(uri)) {
      Option(uri.getHost).map(_.stripSuffix(s".${loadAdlsDfsSuffix()}"))
    } else if (isAdlPath(uri)) {
      Option(uri.getHost).map(_.stripSuffix(".azuredatalakestore.net"))
    } else {
      None
    }
  }

  def resolveBucketOrContainer(
      uri: URI,
      blobEndpointSuffix: Option[() => String] = None,
      adlsEndpointSuffix: Option[() => String] = None): Option[String] = {
    if (isWasbPath(uri) || isAbfsPath(uri) || isAdlPath(uri)) {
      (blobEndpointSuffix, adlsEndpointSuffix) match {
        case (Some(blobEndpointSuffixString), Some(adlsEndpointSuffixString)) =>
          if (isWasbPath(uri) || isAbfsPath(uri)) {
            Option(uri.getUserInfo).flatMap { container =>
              resolveStorageAccount(uri, blobEndpointSuffixString, adlsEndpointSuffixString).map {
                storageAccount =>
                  s"$container@$storageAccount"
              }
            }
          } else if (isAdlPath(uri)) {
            resolveStorageAccount(uri, blobEndpointSuffixString, adlsEndpointSuffixString)
          } else {
            None
          }
        case _ =>
          throw CloudFilesErrors.azureStorageSuffixesRequired
      }
    } else if (isS3Path(uri)) {
      // URI.getHost is null when the authority is not a valid host name, giving None, while GCS
      // reads the raw authority.
      Option(uri.getHost)
    } else if (isGcsPath(uri)) {
      Option(uri.getAuthority)
    } else if (isLocalPath(uri)) {
      Some(LOCAL_FILES)
    } else if (isDbfsV1Path(uri)) {
      Some(DBFSV1_FILES)
    } else if (isIDBFSPath(uri)) {
      Some(IDBFS_FILES)
    } else {
      None
    }
  }

  def getNonGlobDirectory(rawPath: String): String = {
    s"${rawPath.split("/").takeWhile { seg => !globChars.exists(seg.contains(_)) }.mkString("/")}/"
  }

  /**
   * Returns a list of substrings that does not contain any glob characters. Up to
   * `maxSubstrings` substrings will be returned.
   */
  def getNonGlobSubstrings(rawPath: String, maxSubstrings: Int = 10): Seq[String] = {
    val bracketRegex = "[\\{|\\[].+?[\\}|\\]]"
    val globCharsRegex = s"[\\${globChars.mkString("|\\")}]"
    rawPath
      .replaceAll(bracketRegex, "*")
      .split(globCharsRegex)
      .filter(_.length > 0)
      .distinct
      .drop(1) // First element before all the glob characters.
      .take(maxSubstrings)
  }
}
