package com.nortevik.sql

/**
 * A scope at which a user-visible SQL config may be set.
 */
sealed trait SqlConfigScope

/** The scope of configs that a session may SET. */
case object SessionSqlConfigScope extends SqlConfigScope

/**
 * A user-visible SQL config and the internal Spark configs it stands for.
 *
 * @param key the user-visible key.
 * @param scopes the scopes at which the config may be set.
 * @param doc the config's documentation.
 * @param sparkConfigKeys the keys of the internal Spark configs.
 * @param toSparkConfigs the internal Spark configs for a user-visible value.
 * @param fromSparkConfigs the user-visible value from the internal Spark configs that are set.
 */
case class SqlConfigMapping(
    key: String,
    scopes: Set[SqlConfigScope],
    doc: String,
    sparkConfigKeys: Set[String],
    toSparkConfigs: String => Map[String, String],
    fromSparkConfigs: Map[String, String] => Option[String])

/**
 * Maps the user-visible SQL configs of the SQL gateway to internal Spark configs and back. Keys
 * that no mapping names are not SQL configs and pass through unchanged.
 */
class SqlConfigMapper(mappings: Seq[SqlConfigMapping]) {

  private val mappingsByKey: Map[String, SqlConfigMapping] = mappings.map(m => m.key -> m).toMap

  /** Whether `key` is a user-visible SQL config. */
  def isSqlConfigKey(key: String): Boolean = mappingsByKey.contains(key)

  /** Whether `key` set to `value` is a user-visible SQL config. */
  def isSqlConfig(key: String, value: String): Boolean = isSqlConfigKey(key)

  /** Whether the SQL config `key` may be set at `scope`. */
  def sqlConfigKeySupportedAtScope(key: String, scope: SqlConfigScope): Boolean =
    mappingsByKey.get(key).exists(_.scopes.contains(scope))

  /** The internal Spark configs for the SQL config `key` set to `value`. */
  def getSparkConfigs(key: String, value: String): Map[String, String] =
    mappingsByKey.get(key).map(_.toSparkConfigs(value)).getOrElse(Map(key -> value))

  /** The keys of the internal Spark configs of the SQL config `key`. */
  def getSparkConfigKeys(key: String): Set[String] =
    mappingsByKey.get(key).map(_.sparkConfigKeys).getOrElse(Set(key))

  /** The value of the SQL config `key` from the internal Spark configs that are set. */
  def getSqlConfigValue(key: String, sparkConfigs: Map[String, String]): Option[String] =
    mappingsByKey.get(key).flatMap(_.fromSparkConfigs(sparkConfigs))

  /**
   * The SQL configs among `internalConfigs`: each whose own key or one of whose Spark configs is
   * in the input, with its user-visible value.
   */
  def getSqlConfigs(internalConfigs: Map[String, String]): Map[String, String] =
    mappings.flatMap { m =>
      internalConfigs.get(m.key).orElse {
        val sparkConfigs = internalConfigs.filter { case (k, _) => m.sparkConfigKeys.contains(k) }
        if (sparkConfigs.nonEmpty) m.fromSparkConfigs(sparkConfigs) else None
      }.map(m.key -> _)
    }.toMap

  /** The entries of `internalConfigs` that are neither SQL configs nor their Spark configs. */
  def getNonSqlConfigs(internalConfigs: Map[String, String]): Map[String, String] =
    internalConfigs.filter { case (k, _) =>
      !isSqlConfigKey(k) && !mappings.exists(_.sparkConfigKeys.contains(k))
    }

  /** The documentation of the SQL config `key`. */
  def getSqlConfigDoc(key: String): String = mappingsByKey(key).doc
}
