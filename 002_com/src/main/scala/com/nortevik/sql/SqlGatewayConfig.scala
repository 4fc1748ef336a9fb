package com.nortevik.sql

import java.nio.charset.StandardCharsets
import java.security.{KeyFactory, PublicKey, Signature, SignatureException}
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.util.CommandContext
import com.nortevik.sql.transaction.tahoe.DeltaConfigs
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.internal.Logging
import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.{AnalysisException, AnalysisExceptionEdge, SparkSession}
import org.apache.spark.sql.internal.{SQLConf, SQLConfEdge}
import org.apache.spark.sql.internal.SharedStateEdge._

/**
 * DBSQL related controls for SET commands and default configuration overrides
 */
object SqlGatewayConfig extends Logging {

  // All configurations that are available in DBSQL but not in allowedThriftConfigsSet.
  val hiddenConfigSet: Set[String] = {
    Set(
      DatabricksSQLConf.CREDENTIAL_ASSUMED_ROLE.key)
  }

  // Configurations that may always be read, even when set filtering is enabled.
  val allowedReadOnlyConfigs: Set[String] = Set(
    DatabricksSQLConf.THRIFTSERVER_ARROW_BASED_SET_TIMESTAMP_AS_STRING.key,
    "spark.sql.hive.version",
    "<disallowed_set_keyword>")

  // All configurations that are available in both DBSQL and ST.
  val allowedThriftConfigsSet: Set[String] = Set(
   "spark.databricks.sqlgateway.useCreateViewCommandWithResult",
   "spark.sql.thriftserver.metadata.column.singleschema",
   "spark.sql.thriftserver.metadata.table.singleschema",
   "spark.sql.crossJoin.enabled",
   "SPARK.SQL.CROSSJOIN.ENABLED",
   "spark.thriftserver.cloudStoreBasedRowSet.enabled",
   "spark.thriftserver.cloudfetch.enabled",
    // Catalog name configuration
   "SSP_databricks.catalog",
   "databricks.catalog",
    DatabricksSQLConf.SQL_MODE_READ_ONLY.key,
    DatabricksSQLConf.THRIFTSERVER_ARROW_BASED_SET_TIMESTAMP_AS_STRING.key
  )

  // Configurations that can be force-set without a valid password.
  private val passwordBypassSet: Set[String] = Set(
    DatabricksSQLConf.SQL_MODE_READ_ONLY.key
  )

  /**
   * This is a def, so it is re-evaluated on every call to sqlGatewayDefaultConfigs, and the error
   * is logged each time the size is unknown.
   */
  private def maxResultSize: Map[String, String] =
    InstanceSpecificConf.getSQLGatewayMaxResultDiskSize match {
      case Some(maxResultSize) =>
        Map(
          DatabricksSparkConf.Scheduler.DRIVER_LOCAL_MAX_RESULT_SIZE.key -> maxResultSize.toString)
      case None =>
        logError("Cannot configure instance based result size. " +
          "This is probably caused by the use of a unknown driver node type.")
        Map()
    }

  /**
   * This is shared by the four rebase-mode defaults below.
   */
  private val LEGACY = SQLConf.LegacyBehaviorPolicy.LEGACY.toString

  // Default SQL configs specific to the SQLGateway that will be set
  // upon starting a SQLGateway session, unless they are already set.
  def sqlGatewayDefaultConfigs: Map[String, String] = Map(
    // Disable useless SparkServiceRPCClient.
    DatabricksSQLConf.SPARK_SERVICE_CLIENT_ENABLED.key -> "false",
    DatabricksSQLConf.Watchdog.ENABLED.key -> "false",
    DatabricksSQLConf.RESULT_CACHING_ENABLED.key -> "true",
    DatabricksStaticSQLConf.RESULT_CACHING_SIZE.key ->
      ByteUnit.GiB.toBytes(10).toString,
    DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_PARALLELISM_ENABLED.key -> "true",
    DatabricksSQLConf.SparkAdvisor.ENABLED.key -> "false",
    DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_ENABLED.key -> "false",
    // Enable off-heap caching for compressed columnar data.
    SQLConf.COLUMN_VECTOR_OFFHEAP_ENABLED.key -> "true",
    DeltaConfigs.CHECKPOINT_WRITE_STATS_AS_STRUCT.defaultTablePropertyKey -> "true",
    DeltaConfigs.CHECKPOINT_WRITE_STATS_AS_JSON.defaultTablePropertyKey -> "false",
    DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key -> "true",
    DeltaSQLConf.DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS.key -> "50000000",
    SQLConf.AVRO_REBASE_MODE_IN_READ.key -> LEGACY,
    SQLConf.AVRO_REBASE_MODE_IN_WRITE.key -> LEGACY,
    SQLConf.PARQUET_REBASE_MODE_IN_READ.key -> LEGACY,
    SQLConf.PARQUET_REBASE_MODE_IN_WRITE.key -> LEGACY,
    SQLConf.VARIABLE_SUBSTITUTE_ENABLED.key -> "false",
    SQLConfEdge.ENFORCE_ANSI_TYPE_COERCION.key -> "true",
    SQLConf.ENFORCE_RESERVED_KEYWORDS.key -> "false",
    SQLConf.DEFAULT_DATA_SOURCE_NAME.key -> "delta",
    SQLConf.LEGACY_CREATE_HIVE_TABLE_BY_DEFAULT.key -> "false"
  ) ++ maxResultSize

  /**
   * Check if SQL Gateway is enabled.
   * Note: This is true iff SQLGATEWAY_ENABLED is set to true.
   */
  def isSqlGatewayEnabled(sqlConf: SQLConf): Boolean = {
    sqlConf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED)
  }

  /**
   * Check if set -f forceset filtering is allowed.
   */
  def isSetFilteringEnabled(sqlConf: SQLConf): Boolean = {
    // Filtering has no effect unless the gateway itself is enabled.
    isSqlGatewayEnabled(sqlConf) &&
      sqlConf.getConf(DatabricksStaticSQLConf.SET_FILTERING_ENABLED)
  }

  /**
   * Check if a config is allowed in a given sparkSession.
   */
  def isConfigAllowed(config: String, sparkSession: SparkSession): Boolean = {
    // When filtering is off, every config is allowed.
    if (!isSetFilteringEnabled(sparkSession.sessionState.conf)) {
      true
    } else {
      val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
      sqlConfigMapper
        .sqlConfigKeySupportedAtScope(config, SessionSqlConfigScope) ||
        SqlGatewayConfig.hiddenConfigSet.contains(config)
    }
  }

  /**
   * Note: We use the legacy error class for backward compatibility.
   * Assert a config is allowed, otherwise throw an error.
   */
  def assertConfigAllowed(config: String, sparkSession: SparkSession): Unit = {
    if (!isConfigAllowed(config, sparkSession)) {
      throw new AnalysisException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0222",
        messageParameters = Map("config" -> s"$config"))
    }
  }

  /** Asserts the requested config is allowed for read */
  def assertConfigAllowedForRead(config: String, sparkSession: SparkSession): Unit = {
    // Read-only keys skip the allow check only for reads. Writes still go through
    // assertConfigAllowed.
    if (isSetFilteringEnabled(sparkSession.sessionState.conf) &&
      !allowedReadOnlyConfigs.contains(config)) {
      SqlGatewayConfig.assertConfigAllowed(config, sparkSession)
    }
  }

  /**
   * Assert allowed and get the corresponding internal configs.
   * Note that if SQL Gateway is not enabled, just return the original k-v pair.
   * @return a list of key value pair of spark config.
   */
  def assertThriftConfigAllowedAndGetInternalConfigs(
      key: String, value: String, sparkSession: SparkSession): Map[String, String] = {
    val sqlConf = sparkSession.sessionState.conf
    if (!isSqlGatewayEnabled(sqlConf)) {
      // When the gateway is disabled, the key is neither filtered nor mapped, and force keys are
      // stored as given.
      return Map(key -> value)
    }

    // A key of the form force.<password>.<config> must match as a whole. The password group cannot
    // contain a dot, and the config group takes the rest. For example, "force.abc.spark.sql.x"
    // gives password "abc" and config "spark.sql.x".
    val forcekey = """force.([^.]+).([a-zA-Z_\d\\.:]+)""".r
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper

    // Case order matters. The bypass case must come before the general force case, or bypass keys
    // would need a valid password.
    key match {
      // Allow password bypass SETs without filtering
      case forcekey(_, config) if passwordBypassSet.contains(config) =>
        // This entry is not passed through the mapper.
        Map(config -> value)

      case forcekey(password, config) =>
          // This throws only when set filtering is enabled. With filtering off, any password text
          // is accepted.
          assertPasswordIsValid(password, sqlConf)
          if (sqlConfigMapper.isSqlConfig(config, value)) {
            sqlConfigMapper.getSparkConfigs(config, value)
          } else {
            Map(config -> value)
          }
      case _ =>
        // The gateway is already known to be enabled here, so this flag alone is equivalent to
        // isSetFilteringEnabled.
        if (sqlConf.getConf(DatabricksStaticSQLConf.SET_FILTERING_ENABLED)) {
          if (!isConfigAllowed(key, sparkSession) &&
            !allowedThriftConfigsSet.contains(key)) {
            throw AnalysisExceptionEdge(s"Configuration $key is not available.")
          }
        }

        // Thrift and hidden configs are passed through without mapping
        if (!allowedThriftConfigsSet.contains(key) && !hiddenConfigSet.contains(key)) {
          sqlConfigMapper.getSparkConfigs(key, value)
        } else {
          Map(key -> value)
        }
    }
  }

  def setInternalConfig(internalConfig: String,
      value: String, userVisibleConfig: String, sparkSession: SparkSession): Unit = {
    try {
      sparkSession.conf.set(internalConfig, value)
    } catch {
      case e: IllegalArgumentException =>
        // The internal key name in the message is replaced by the user-visible one that was
        // actually SET.
        val errorMessage = e.getMessage.replace(internalConfig, userVisibleConfig)
        throw new SparkIllegalArgumentException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0286",
          messageParameters = Map("errorMessage" -> s"$errorMessage"),
          cause = e.getCause)
    }

  }

  /**
   * Assert password is valid.
   */
  def assertPasswordIsValid(password: String, sqlConf: SQLConf): Unit = {
    if (isSetFilteringEnabled(sqlConf) && !verifyPassword(password, sqlConf)) {
      throw AnalysisExceptionEdge("Invalid SET -f password")
    }
  }

  /**
   * Verify that the given password is a signature of "orgId|date" for today or
   * yesterday, checked against the configured public key.
   */
  private def verifyPassword(password: String, sqlConf: SQLConf): Boolean = {
    val today = LocalDate.now()
    val yesterday = LocalDate.now().minusDays(1)
    // Errors from decoding the configured key are not caught and propagate to the caller of
    // assertPasswordIsValid.
    val encodedPublicKey = sqlConf.getConf(DatabricksStaticSQLConf.FORCE_SET_PUBLIC_KEY)
    val keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey))
    val keyFactory = KeyFactory.getInstance("EC")
    val publicKey = keyFactory.generatePublic(keySpec)
    // A signature is accepted for today's or yesterday's local date, so a password stays valid
    // until the end of the following day.
    verifyPasswordForDate(password, publicKey, today) ||
        verifyPasswordForDate(password, publicKey, yesterday)
  }

  private def verifyPasswordForDate(
      password: String, publicKey: PublicKey, date: LocalDate): Boolean = {
    val orgId = CommandContext.getOrgId().getOrElse(0)
    // LocalDate prints as yyyy-MM-dd, so org 42 is checked against "42|yyyy-MM-dd". A missing org
    // id falls back to 0.
    val expectedText = s"$orgId|$date"
    val sig = Signature.getInstance("SHA256withECDSA")
    sig.initVerify(publicKey)
    sig.update(expectedText.getBytes(StandardCharsets.UTF_8))
    // Malformed Base64 in the password raises IllegalArgumentException, and a malformed signature
    // raises SignatureException. Both count as a failed check rather than an error.
    val verify = try {
      sig.verify(Base64.getDecoder().decode(password))
    } catch {
      // the sig.verify will throw a SignatureException.
      case _: SignatureException | _: IllegalArgumentException => false
    }
    verify
  }

  /**
   * Translate the user-visible config used in SQL Gateway to corresponding internal configs.
   *
   * This is a no-op if:
   * 1. sqlGateway is not enabled.
   * 2. userVisibleConfig is a hidden config.
   *
   * Note:
   * 1. This always returns the internal configs.
   * 2. If userVisibleConfig is a non-configurable config and set filtering is enabled
   *    outside god mode, then an empty map is returned.
   *
   * @return corresponding internal configs.
   */
  def translateUserVisibleToInternal(
      userVisibleConfigKey: String,
      userVisibleConfigValue: String,
      isGodMode: Boolean,
      sparkSession: SparkSession): Map[String, String] = {
    val sqlConf = sparkSession.sessionState.conf
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
    if (isSqlGatewayEnabled(sqlConf) &&
      !SqlGatewayConfig.hiddenConfigSet.contains(userVisibleConfigKey)) {
      if (sqlConfigMapper.sqlConfigKeySupportedAtScope(
          userVisibleConfigKey, SessionSqlConfigScope)) {
        sqlConfigMapper.getSparkConfigs(
          userVisibleConfigKey, userVisibleConfigValue)
      } else if (isSetFilteringEnabled(sqlConf) && !isGodMode) {
        Map.empty
      } else {
        Map(userVisibleConfigKey -> userVisibleConfigValue)
      }
    } else {
      Map(userVisibleConfigKey -> userVisibleConfigValue)
    }
  }

  /**
   * Get the internal config keys corresponding to a user-visible config.
   */
  def getInternalConfigKeys(
      userVisibleConfigKey: String,
      isGodMode: Boolean,
      sparkSession: SparkSession): Set[String] = {
    val sqlConf = sparkSession.sessionState.conf
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
    if (isSqlGatewayEnabled(sqlConf) &&
      !SqlGatewayConfig.hiddenConfigSet.contains(userVisibleConfigKey)) {
      if (sqlConfigMapper.sqlConfigKeySupportedAtScope(
          userVisibleConfigKey, SessionSqlConfigScope)) {
        sqlConfigMapper.getSparkConfigKeys(userVisibleConfigKey)
      } else if (isSetFilteringEnabled(sqlConf) && !isGodMode) {
        // An empty set means no internal key is exposed for this config.
        Set.empty
      } else {
        Set(userVisibleConfigKey)
      }
    } else {
      Set(userVisibleConfigKey)
    }
  }

  /** Get the user visible config value from the internal config value. */
  def getUserVisibleConfigValue(
      userVisibleConfigKey: String,
      isGodMode: Boolean,
      sparkSession: SparkSession): Option[String] = {
    val sqlConf = sparkSession.sessionState.conf
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
    val sqlConfigValue = if (isSqlGatewayEnabled(sqlConf) &&
      !SqlGatewayConfig.hiddenConfigSet.contains(userVisibleConfigKey)) {
      if (sqlConfigMapper.sqlConfigKeySupportedAtScope(
          userVisibleConfigKey, SessionSqlConfigScope)) {
        val sparkConfigs = sqlConfigMapper
          .getSparkConfigKeys(userVisibleConfigKey).flatMap { k =>
          // Only internal keys that are currently set are passed to the mapper. Unset ones are
          // left out rather than given defaults.
          if (sparkSession.conf.getOption(k).isDefined) {
            Some(k -> sparkSession.conf.get(k))
          } else {
            None
          }
        }.toMap

        sqlConfigMapper.getSqlConfigValue(userVisibleConfigKey, sparkConfigs)
      } else if (isSetFilteringEnabled(sqlConf) && !isGodMode &&
                !allowedReadOnlyConfigs.contains(userVisibleConfigKey)) {
        // If the config is not CONFIGURABLE, and is not in the allowed read-only configs,
        // then we can return None immediately.
        None
      } else {
        sparkSession.conf.getOption(userVisibleConfigKey)
      }
    } else {
      sparkSession.conf.getOption(userVisibleConfigKey)
    }

    sqlConfigValue
  }

  /**
   * Translate the internal configs to the user-visible configs.
   *
   * Note: When set filtering is enabled outside god mode, this translation is only applied
   * to SqlConfigMapper defined SQL configs in the allowed scopes, and to the hidden, thrift
   * and read-only configs that are allowed by the flags.
   */
  def translateInternalToUserVisibleIfExists(
      internalConfigs: Map[String, String],
      isGodMode: Boolean,
      sparkSession: SparkSession,
      allowReadOnlyConfs: Boolean,
      allowThriftConfs: Boolean,
      allowHiddenConfs: Boolean,
      allowedScopes: Seq[SqlConfigScope]
    ): Map[String, String] = {
    val sqlConf = sparkSession.sessionState.conf
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
    if (!isSqlGatewayEnabled(sqlConf)) {
      internalConfigs
    } else if (isSetFilteringEnabled(sqlConf) && !isGodMode) {
      val readOnlyHiddenAndThriftConfigs = internalConfigs.filter {
        case (key, _) =>
          (allowReadOnlyConfs && allowedReadOnlyConfigs.contains(key)) ||
            (allowThriftConfs && allowedThriftConfigsSet.contains(key)) ||
            (allowHiddenConfs && SqlGatewayConfig.hiddenConfigSet.contains(key))
          // Don't need to map these configs since they're always returned as exact key-value pairs.
      }
      val userVisibleConfigs = sqlConfigMapper.getSqlConfigs(internalConfigs).filter {
        case (key, _) =>
          allowedScopes.exists(scope => sqlConfigMapper.sqlConfigKeySupportedAtScope(key, scope))
      }
      // On a key clash, the exact read-only, thrift and hidden entries win because they are on the
      // right of ++.
      userVisibleConfigs ++ readOnlyHiddenAndThriftConfigs
    } else {
      // Without filtering, nothing is dropped. Mapper-known keys are translated, and all others
      // are returned unchanged.
      sqlConfigMapper.getSqlConfigs(internalConfigs) ++
        sqlConfigMapper.getNonSqlConfigs(internalConfigs)
    }
  }

  /** Set default configs for SQL Gateway. */
  def setDefaultConfigurations(sqlConf: SQLConf): Unit = {
    SqlGatewayConfig.sqlGatewayDefaultConfigs.foreach {
      case (key, value) =>
        // Existing values, whether from the cluster or an earlier SET, take precedence over these
        // defaults. Only missing keys are filled.
        if (!sqlConf.contains(key)) {
          sqlConf.setConfString(key, value)
        }
    }
  }

  /**
   * Get the config doc.
   */
  def getConfigDoc(
      key: String,
      fallback: Option[String],
      sparkSession: SparkSession): String = {
    val sqlConf = sparkSession.sessionState.conf
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
    if (SqlGatewayConfig.isSqlGatewayEnabled(sqlConf) && sqlConfigMapper.isSqlConfigKey(key)) {
      sqlConfigMapper.getSqlConfigDoc(key)
    } else {
      // The caller must supply Some when the key is not a mapped SQL config, since get on None
      // throws NoSuchElementException.
      fallback.get
    }
  }

  /**
   * Keeps only the configs in the input set that can be mapped (i.e. the SqlConfig itself or one
   * of its corresponding SparkConfs must be in the input set).
   */
  def filterInternalWithUserVisible(
      internalConfigs: Map[String, String],
      sparkSession: SparkSession): Map[String, String] = {
    val sqlConf = sparkSession.sessionState.conf
    val sqlConfigMapper = sparkSession.sharedState.sqlConfigMapper
    if (!isSetFilteringEnabled(sqlConf)) {
      internalConfigs
    } else {
      // This round-trips internal to SQL to Spark configs, so only internal keys the mapper can
      // regenerate survive.
      val validSqlConfigs = sqlConfigMapper.getSqlConfigs(internalConfigs).flatMap {
        case (k, v) => sqlConfigMapper.getSparkConfigs(k, v)
      }
      val validHiddenConfigs = internalConfigs.flatMap {
        case (k, v) =>
          if (SqlGatewayConfig.hiddenConfigSet.contains(k)) Some(k -> v) else None
      }
      // Hidden entries are added last and keep their original values.
      validSqlConfigs ++ validHiddenConfigs
    }
  }
}
