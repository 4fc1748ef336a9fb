/*
 * Registers path access and vends scoped cloud credentials for streaming sources and sinks, and
 * checks a streaming source or sink name and its option keys against allow lists when permission
 * enforcement is on. Path-valued options (path, basePath, the Kafka keystore and truststore
 * locations, the archive directory) go to registerPathAccess, and when a path's Hadoop file system
 * is a CredentialScopeFileSystem, read or write delegates are requested for it.
 * registerSourcePathInUC and registerSinkPathInUC pick the Kafka or file-source routine by the
 * lowercased name. validateAllowedSourceAndOptionsOnPE checks the name first, then either skips
 * the option check or requires every key to appear in that source's allowed set. All shared state
 * is immutable vals built when the object initializes.
 */
package org.apache.spark.sql.streaming

import java.util.Locale

import com.nortevik.sql.acl.fs.CredentialScopeFileSystem
import com.nortevik.unity.{Read, SAMRegistry}
import com.nortevik.unity.CredentialScopeSQLHelper.registerPathAccess
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.{SparkContext, SparkIllegalArgumentException, SparkSecurityException}
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors,
  QueryExecutionErrors}
import org.apache.spark.sql.execution.streaming.CleanSourceMode
import org.apache.spark.sql.streaming.{DataStreamReaderEdge => DataStreamReader}
import org.apache.spark.sql.streaming.DataStreamWriterEdge._

object DataStreamUtils {
  /**
   * Source names are matched by lowercasing the input, so mixed-case names such as cloudFiles only
   * match where both sides are lowercased, as in the allow-list checks below.
   */
  val SOURCE_NAME_DELTA = "delta"
  val SOURCE_NAME_ALT_DELTA = "tahoe"
  val SOURCE_NAME_CLOUD_FILES = "cloudFiles"
  val SOURCE_NAME_RATE = "rate"
  val SOURCE_NAME_RATE_MICRO_BATCH = "rate-micro-batch"

  val SOURCE_NAME_TEXT = "text"
  val SOURCE_NAME_PARQUET = "parquet"
  val SOURCE_NAME_CSV = "csv"
  val SOURCE_NAME_JSON = "json"
  val SOURCE_NAME_ORC = "orc"
  val SOURCE_NAME_KINESIS = "kinesis"
  val SOURCE_NAME_KAFKA = "kafka"

  val SOURCE_NAME_RATE_FUNCTION = "com.nortevik.pipelines.execution.service.RateFunctionStreamProvider"

  /**
   * Returns the values of the Kafka options that point to paths, looked up both with and
   * without the `kafka.` prefix.
   */
  def getKafkaPathAccessOptions(options: CaseInsensitiveMap[String]): Seq[String] = {
    // Each path key is looked up both bare and with the Spark prefix, e.g. ssl.keystore.location
    // and kafka.ssl.keystore.location.
    val kafkaKeysWithPathAccess =
      DataStreamUtils.kafkaOptionsWithPathAccess ++
        DataStreamUtils.kafkaOptionsWithPathAccess.map(x => s"kafka.$x")
    // Absent keys are dropped, and lookups ignore case because the map is case-insensitive; if
    // both the bare and the prefixed key are set, both values are returned.
    kafkaKeysWithPathAccess.flatMap(k => options.get(k))
  }

  val kafkaOptionsWithPathAccess: Seq[String] = Seq(
    "ssl.keystore.location",
    "ssl.truststore.location"
  )

  /**
   * Every path-valued Kafka option is registered, and a read delegate is requested only when that
   * path resolves to a CredentialScopeFileSystem; the delegate itself is discarded.
   */
  def registerKafkaSourcePathInUC(
      sourceOptions: CaseInsensitiveMap[String], hadoopConf: Configuration): Unit = {
    val paths = getKafkaPathAccessOptions(sourceOptions)
    paths.foreach(p => {
      val path = new Path(p)
      registerPathAccess(path)
      path.getFileSystem(hadoopConf) match {
        case csfs : CredentialScopeFileSystem =>
          csfs.getReadDelegate(path)
        case _ => // pass
      }
    })
  }

  /**
   * Creates common ancestor path for [[srcPath]] and [[archivePath]].
   */
  private[sql] def getCommonAncestorPath(srcPath: Path, archivePath: Path): Path = {
    // Both URIs must share scheme and authority; the ancestor is the longest run of leading path
    // segments the two have in common.
    val srcUri = srcPath.toUri
    val archiveUri = archivePath.toUri

    // Lazy, so the message string is only built when the require below fails.
    lazy val errorMsg = s"Base archive path is located on a different file system than the " +
      s"source files. source path: $srcPath / base archive path: $archivePath"
    require(srcUri.getScheme == archiveUri.getScheme
      && srcUri.getAuthority == archiveUri.getAuthority, errorMsg)

    // A leading slash yields an empty first element, e.g. "/data/in/x" gives ["", "data", "in",
    // "x"] and "/data/archive" gives ["", "data", "archive"].
    val srcPathList = srcUri.getPath.split("/")
    val archivePathList = archiveUri.getPath.split("/")
    val idx = commonAncestorIndex(srcPathList, archivePathList)
    // With the example above idx is 2, so take(2) joins to "/data"; an idx of 1 (only the empty
    // root segment shared, as with "/a" and "/b") falls back to the root "/".
    val path = if (idx > 1) srcPathList.take(idx).mkString("/") else "/"
    new Path(srcUri.getScheme, srcUri.getAuthority, path)
  }

  /**
   * Counts matching leading elements; when one array is a prefix of the other, the result is the
   * shorter length, so identical arrays return their full length.
   */
  private[sql] def commonAncestorIndex(
      shorter: Array[String], longer: Array[String]): Integer = {
    // Swapping keeps the loop bound on the shorter array, so indexing longer never goes out of
    // range.
    if (shorter.length > longer.length) return commonAncestorIndex(longer, shorter)

    var result = 0
    while (result < shorter.length) {
      if (shorter(result) != longer(result)) return result
      result += 1
    }
    result
  }

  /**
   * Enables cloud credential vending for file streaming sources, with validations for
   * source archive and cleaning behaviors.
   */
  def registerFileSourcePathInUC(
      sourceOptions: CaseInsensitiveMap[String], hadoopConf: Configuration): Unit = {
    // In archive mode a target directory is mandatory; the check runs before any path lookup or
    // registration.
    val sourceArchiveDir = sourceOptions.get("sourceArchiveDir")
    val cleanSource = CleanSourceMode.
      fromString(sourceOptions.get("cleanSource"))
    if (cleanSource == CleanSourceMode.ARCHIVE) {
      if (sourceArchiveDir.isEmpty) {
        throw new IllegalArgumentException(
          "Archive mode must be used with 'sourceArchiveDir' option.")
      }
    }

    // getOrElse takes its default by name, so the error is only thrown when no path option is set.
    val sourcePathUnqualified = new Path(
      sourceOptions.getOrElse(
        "path",
        throw QueryExecutionErrors.dataPathNotSpecifiedError()
      )
    )
    val fileSystem= sourcePathUnqualified.getFileSystem(hadoopConf)
    // Qualifying fills in scheme and authority, which getCommonAncestorPath compares and needs to
    // rebuild the ancestor path.
    val sourcePath = fileSystem.makeQualified(sourcePathUnqualified)
    if (cleanSource == CleanSourceMode.ARCHIVE) {
      require(sourceArchiveDir.isDefined)
      val pathUnqualified = new Path(sourceArchiveDir.get)
      // The archive path is registered on its own even when no credentials are vended below.
      registerPathAccess(pathUnqualified)
      val archiveFs = pathUnqualified.getFileSystem(hadoopConf)
      val qualifiedArchivePath = archiveFs.makeQualified(pathUnqualified)
      val (_, sam) = SAMRegistry.getSAM(Read, sourcePath)
      // When the source resolves to the cluster default, only the registrations above are made and
      // no delegates are requested.
      if (sam != com.nortevik.unity.ClusterDefaultSAM) {
         fileSystem match {
          case _: CredentialScopeFileSystem =>
            // get a common ancestor path that we can use for vending READ / WRITE credentials.
            val commonAncestorPath =
              // A single ancestor lets one credential scope cover both reading the source and
              // writing into the archive.
              getCommonAncestorPath(sourcePath, qualifiedArchivePath)
            try {
              // Source and archive must be under the same common ancestor.
              registerPathAccess(commonAncestorPath)
            } catch {
              // Only a permission failure on the ancestor is turned into the file-stream error
              // class; any other exception propagates unchanged.
              case e: SparkSecurityException
                  if e.getErrorClass.equals("INSUFFICIENT_PERMISSIONS") =>
                throw new SparkIllegalArgumentException(
                  "UNSUPPORTED_COMMON_ANCESTOR_LOC_FOR_FILE_STREAM_SOURCE", Map.empty)
            }
            val (_, ancestorSAM) = SAMRegistry.getSAM(Read, commonAncestorPath)
            // An ancestor that resolves to the cluster default is rejected the same way, because
            // credentials could not be scoped for it.
            if (ancestorSAM == com.nortevik.unity.ClusterDefaultSAM) {
              throw new SparkIllegalArgumentException(
                "UNSUPPORTED_COMMON_ANCESTOR_LOC_FOR_FILE_STREAM_SOURCE", Map.empty)
            }
            // The cast relies on the ancestor sharing scheme and authority with sourcePath, whose
            // file system already matched CredentialScopeFileSystem.
            val ancestorFs = commonAncestorPath.getFileSystem(hadoopConf)
              .asInstanceOf[CredentialScopeFileSystem]
            // Vend WRITE and READ credentials for the archive location.
            ancestorFs.getWriteDelegate(qualifiedArchivePath)
            // Read and write delegates are both taken on the archive path itself, not on the wider
            // ancestor.
            ancestorFs.getReadDelegate(qualifiedArchivePath)
          case _ => // pass
        }
      }
    } else if (cleanSource == CleanSourceMode.DELETE) {
      // We need WRITE for file deletion
      fileSystem match {
        // Delete mode needs no archive directory; only a write delegate on the source path is
        // requested.
        case csfs: CredentialScopeFileSystem =>
          csfs.getWriteDelegate(sourcePath)
        case _ => // pass
      }
    }
  }

  /**
   * Register source path for UC. It registers path read access for all file sources, and
   * necessary permission for Kafka.
   */
  def registerSourcePathInUC(
      source: String,
      sourceOptions: CaseInsensitiveMap[String],
      hadoopConf: Configuration): Unit = {
    // path and basePath are registered for every source name, including names that match neither
    // branch below.
    sourceOptions.get("path").foreach(p => registerPathAccess(new Path(p)))
    sourceOptions.get("basePath").foreach(p => registerPathAccess(new Path(p)))
    // Lowercasing means "KAFKA" or "Kafka" also take the Kafka route.
    if (source.toLowerCase(Locale.ROOT) == SOURCE_NAME_KAFKA) {
      registerKafkaSourcePathInUC(sourceOptions, hadoopConf)
    } else if (Array(SOURCE_NAME_TEXT, SOURCE_NAME_PARQUET, SOURCE_NAME_CSV, SOURCE_NAME_JSON,
        SOURCE_NAME_ORC).contains(source.toLowerCase(Locale.ROOT))) {
      // Only these five names reach the clean-source and archive handling; other sources get just
      // the path and basePath registration above.
      registerFileSourcePathInUC(sourceOptions, hadoopConf)
    }
  }

  def registerSinkPathInUC(
      sink: String,
      sinkOptions: CaseInsensitiveMap[String],
      hadoopConf: Configuration,
      isPathAccess: Boolean): Unit = {
    // The flag gates only the path registration; Kafka keystore and truststore paths are
    // registered regardless.
    if (isPathAccess) {
      sinkOptions.get("path").foreach(p => registerPathAccess(new Path(p)))
    }
    if (sink.toLowerCase(Locale.ROOT) == SOURCE_NAME_KAFKA) {
      registerKafkaSourcePathInUC(sinkOptions, hadoopConf)
    }
  }

  /**
   * Sources and sinks whose options are not checked against an allow list.
   */
  private val sourcesWithoutOptionCheckEnforced = Set(
    DataStreamUtils.SOURCE_NAME_DELTA,
    DataStreamUtils.SOURCE_NAME_ALT_DELTA,
    DataStreamUtils.SOURCE_NAME_CLOUD_FILES,
    DataStreamUtils.SOURCE_NAME_RATE,
    DataStreamUtils.SOURCE_NAME_RATE_MICRO_BATCH,
    // open sourced sources
    DataStreamUtils.SOURCE_NAME_TEXT,
    DataStreamUtils.SOURCE_NAME_PARQUET,
    DataStreamUtils.SOURCE_NAME_CSV,
    DataStreamUtils.SOURCE_NAME_JSON,
    DataStreamUtils.SOURCE_NAME_ORC,
    DataStreamWriter.SOURCE_NAME_MEMORY,
    DataStreamWriter.SOURCE_NAME_CONSOLE,
    DataStreamWriter.SOURCE_NAME_FOREACH,
    DataStreamWriter.SOURCE_NAME_FOREACH_BATCH,
    DataStreamWriter.SOURCE_NAME_NOOP,
    DataStreamUtils.SOURCE_NAME_RATE_FUNCTION
  )

  /**
   * Both sides are lowercased on each call, so allow-list entries may use any case.
   */
  private def validateAllowedSourceOnPE(
      source: String, allowSources: Set[String], exception: Throwable): Unit = {
    // Check allow list for sources on PE
    val lowerCaseSource = source.toLowerCase(Locale.ROOT)
    if (!allowSources.map(_.toLowerCase(Locale.ROOT))
      .contains(lowerCaseSource)) {
      // The exception is built by the caller before the check and thrown only when the name is
      // missing.
      throw exception
    }
  }

  def validateAllowedSourceAndOptionsOnPE(
      sparkContext: SparkContext,
      source: String,
      options: CaseInsensitiveMap[String],
      isSource: Boolean
  ): Unit = {
    // All checks run only when permissions are enforced and the allow-list setting is on;
    // otherwise every source and option passes.
    if (isPermissionEnforced(sparkContext) && sparkContext.getConf.get(
      com.nortevik.sql.DatabricksSQLConf.STREAMING_ENFORCE_ALLOWLIST_ON_SHARED_CLUSTER)) {
      if (isSource) {
        validateAllowedSourceOnPE(
          source,
          DataStreamReader.ALLOWED_READER_SOURCES_ON_PE,
          QueryCompilationErrors.streamingSourceOnPENotSupportedError(source)
        )
      } else {
        validateAllowedSourceOnPE(
          source,
          DataStreamWriter.ALLOWED_WRITER_SOURCES_ON_PE,
          QueryCompilationErrors.streamingSinkOnPENotSupportedError(source)
        )
      }
      // Exempt names return here, but only after passing the name check above.
      if (sourcesWithoutOptionCheckEnforced
        .map(_.toLowerCase(Locale.ROOT)).contains(source.toLowerCase(Locale.ROOT))) {
        return
      }
      // The map is case-insensitive, so "Kafka" finds the kafka entry.
      val allowedOptions = allowedOptionsMap.get(source)
      if (allowedOptions.isEmpty) {
        // A name that passes the allow list but is neither exempt nor in the map throws an Error
        // rather than a Spark exception.
        throw new Error(
          s"Data source $source should either be added to allow list to skip options check, " +
            s"or be provided a list of allowed options.")
      }
      // Comparison is on lowercased keys, e.g. options {kafka.bootstrap.servers,
      // kafka.ssl.keystore.location} against the Kafka set leave {kafka.ssl.keystore.location},
      // which is then reported as unsupported.
      val unsupportedOptions = options
        .keySet.map(_.toLowerCase(Locale.ROOT)) -- allowedOptions.get.map(_.toLowerCase(Locale.ROOT))
      if (unsupportedOptions.nonEmpty) {
        throw QueryCompilationErrors
          .streamingOptionsNotSupportedOnPEError(source, unsupportedOptions)
      }
    }
  }

  // Common Option Keys
  private val commonAllowedOptions: Set[String] =
    // Shared by both Kinesis and Kafka option sets.
    Set("path", "basePath", "queryName", "checkpointLocation")

  // Kinesis Options
  private val kinesisAllowedOptions: Set[String] = {
    // Kinesis options are matched as written, with no prefix added.
    commonAllowedOptions ++ Set(
      "streamName", "region", "endpoint", "initialPosition", "maxFetchDuration",
      "fetchBufferSize", "maxRecordsPerFetch", "maxFetchRate", "shardsPerTask",
      "shardFetchInterval", "minFetchPeriod", "reuseKinesisClient", "clientRetries",
      "coalesce", "coalesceThresholdBlockSize", "coalesceBinSize", "maxShardsPerDescribe",
      "consumerMode", "consumerName", "registerConsumerTimeoutInterval",
      "deregisterConsumerTimeoutInterval", "requireConsumerDeregistration",
      "consumerRefreshInterval", "awsAccessKey", "roleArn", "roleExternalId",
      "roleSessionName", "awsSecretKey", "stsEndpoint")
  }

  // Kafka Options

  private val kafkaAllowedCommonClientConfigs: Set[String] = Set(
    "bootstrap.servers",
    "client.dns.lookup",
    "metadata.max.age.ms",
    "send.buffer.bytes",
    "receive.buffer.bytes",
    "client.id",
    "client.rack",
    "reconnect.backoff.ms",
    "reconnect.backoff.max.ms",
    "retries",
    "retry.backoff.ms",
    "metrics.sample.window.ms",
    "metrics.num.samples",
    "metrics.recording.level",
    "metric.reporters",
    "metrics.context.",
    "security.protocol",
    "socket.connection.setup.timeout.ms",
    "socket.connection.setup.timeout.max.ms",
    "connections.max.idle.ms",
    "request.timeout.ms",
    "default.list.key.serde.inner",
    "default.list.value.serde.inner",
    "default.list.key.serde.type",
    "default.list.value.serde.type",
    "group.id",
    "group.instance.id",
    "max.poll.interval.ms",
    "rebalance.timeout.ms",
    "session.timeout.ms",
    "heartbeat.interval.ms",
    "default.api.timeout.ms"
  )

  /**
   * Consumer-side settings, prefixed with "kafka." in kafkaSpecificOptions below.
   */
  private val kafkaAllowedCommonConsumerConfigs: Set[String] = Set(
    "max.poll.records",
    "enable.auto.commit",
    "auto.commit.interval.ms",
    "auto.offset.reset",
    "fetch.min.bytes",
    "fetch.max.bytes",
    "fetch.max.wait.ms",
    "max.partition.fetch.bytes",
    "check.crcs",
    "exclude.internal.topics",
    "internal.leave.group.on.close",
    "internal.throw.on.fetch.stable.offset.unsupported",
    "isolation.level",
    "allow.auto.create.topics"
  )

  /**
   * Producer-side settings, prefixed the same way for sink use.
   */
  private val kafkaAllowedCommonProducerConfigs: Set[String] = Set(
    "metadata.max.idle.ms",
    "batch.size",
    "acks",
    "linger.ms",
    "delivery.timeout.ms",
    "max.request.size",
    "max.block.ms",
    "buffer.memory",
    "compression.type",
    "max.in.flight.requests.per.connection",
    "partitioner.class",
    "enable.idempotence",
    "transaction.timeout.ms",
    "transactional.id"
  )

  /**
   * ssl.keystore.location and ssl.truststore.location are not listed, so they fail the option
   * check even though they are registered as paths.
   */
  private val kafkaAllowedSslConfigs: Set[String] = Set(
    "ssl.protocol",
    "ssl.provider",
    "ssl.cipher.suites",
    "ssl.enabled.protocols",
    "ssl.keystore.type",
    "ssl.keystore.key",
    "ssl.keystore.certificate.chain",
    "ssl.truststore.certificates",
    "ssl.keystore.password",
    "ssl.key.password",
    "ssl.truststore.type",
    "ssl.truststore.password",
    "ssl.keymanager.algorithm",
    "ssl.trustmanager.algorithm",
    "ssl.endpoint.identification.algorithm",
    "ssl.secure.random.implementation"
  )

  /**
   * Matched as exact strings after the "kafka." prefix is added.
   */
  private val kafkaAllowedSaslConfigs = Set[String](
    "sasl.mechanism",
    "sasl.jaas.config",
    "sasl.kerberos.service.name",
    "sasl.kerberos.kinit.cmd",
    "sasl.kerberos.ticket.renew.window.factor",
    "sasl.kerberos.ticket.renew.jitter",
    "sasl.kerberos.min.time.before.relogin",
    "sasl.login.refresh.window.factor",
    "sasl.login.refresh.window.jitter",
    "sasl.login.refresh.min.period.seconds",
    "sasl.login.refresh.buffer.seconds",
    "sasl.login.connect.timeout.ms",
    "sasl.login.read.timeout.ms",
    "sasl.login.retry.backoff.max.ms",
    "sasl.login.retry.backoff.ms"
  )

  /**
   * Spark-level Kafka options are allowed bare, without the "kafka." prefix.
   */
  private val sparkKafkaSpecificOptions: Set[String] = Set(
    "assign",
    "topic",
    "subscribe",
    "subscribePattern",
    "startingTimestamp",
    "startingOffsetsByTimestamp",
    "startingOffsets",
    "endingTimestamp",
    "endingOffsetsByTimestamp",
    "endingOffsets",
    "failOnDataLoss",
    "kafkaConsumer.pollTimeoutMs",
    "fetchOffset.numRetries",
    "fetchOffset.retryIntervalMs",
    "maxOffsetsPerTrigger",
    "minOffsetsPerTrigger",
    "maxTriggerDelay",
    "minPartitions",
    "groupIdPrefix",
    "includeHeaders",
    "startingOffsetsByTimestampStrategy",
    "bytesEstimateWindowLength"
  )

  /**
   * Each client setting is allowed only in prefixed form, e.g. bootstrap.servers becomes
   * kafka.bootstrap.servers.
   */
  private val kafkaSpecificOptions: Set[String] =
    (kafkaAllowedCommonClientConfigs ++ kafkaAllowedCommonConsumerConfigs ++
      kafkaAllowedCommonProducerConfigs ++ kafkaAllowedSslConfigs ++ kafkaAllowedSaslConfigs)
      .map("kafka." + _)

  /**
   * The full Kafka set is the union of common, Spark-level and prefixed client options.
   */
  private val kafkaAllowedOptions: Set[String] =
    commonAllowedOptions ++ sparkKafkaSpecificOptions ++ kafkaSpecificOptions

  // OSS sources allow list
  private val allowedOptionsMap: CaseInsensitiveMap[Set[String]] = CaseInsensitiveMap(
    Map(
      DataStreamUtils.SOURCE_NAME_KINESIS -> kinesisAllowedOptions,
      DataStreamUtils.SOURCE_NAME_KAFKA -> kafkaAllowedOptions
    )
  )

  /**
   * Enforcement is on if either the catalog permission flag or any of the three ACL settings is
   * true.
   */
  private def isPermissionEnforced(sparkContext: SparkContext): Boolean = {
    val isUCPermissionEnforcing = com.nortevik.unity.UnityConf.isPermissionEnforcing
    val isAclEnabled = sparkContext.conf.get(
      com.nortevik.sql.DatabricksStaticSQLConf.SQL_ONLY_ACL_ENABLED) ||
      sparkContext.conf.get(com.nortevik.sql.DatabricksStaticSQLConf.ACL_ENABLED) ||
      sparkContext.conf.get(com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ENABLE_DF_ACLS)
    isUCPermissionEnforcing || isAclEnabled
  }
}
