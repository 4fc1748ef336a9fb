package com.nortevik.unity

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.DatabricksStaticSQLConf

import org.apache.spark.SparkEnv
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry

/**
 * The catalog service's static settings as this JVM sees them, on the driver and on executors.
 * Without a running Spark environment every flag is off.
 */
object UnityConf {

  private def flag(entry: ConfigEntry[Boolean]): Boolean =
    Option(SparkEnv.get).exists(_.conf.get(entry))

  def isEnabled: Boolean = flag(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED)

  /** Permissions are enforced only when the catalog is on as well. */
  def isPermissionEnforcing: Boolean =
    isEnabled && flag(DatabricksStaticSQLConf.UNITY_CATALOG_ENFORCE_PERMISSIONS)

  /** Storage paths get their credentials from the catalog service. */
  def isScopeEnabled: Boolean = flag(DatabricksSparkConf.UnityCatalog.UNITY_CREDENTIAL_SCOPE_ENABLED)
}
