package com.nortevik.spark

import org.apache.spark.SparkEnv

/**
 * Settings of the runtime that hold for the whole cluster. Each is read from the SparkConf of the
 * running SparkEnv, and takes its default when none runs yet.
 */
object DatabricksEdgeConfigs {

  /** The SQL warehouse tier the cluster serves. */
  object DBSQLTier extends Enumeration {
    /** Not a SQL warehouse. */
    val NONE = Value("NONE")
    /** A classic SQL warehouse. */
    val CLASSIC = Value("CLASSIC")
  }

  private def sparkConfValue(key: String, default: String): String =
    Option(SparkEnv.get).flatMap(_.conf.getOption(key)).getOrElse(default)

  /** Whether the runtime's own optimizer additions, such as its plan statistics, are on. */
  def edgeModeEnabled: Boolean =
    sparkConfValue("spark.databricks.edge.mode.enabled", "true").toBoolean

  /** Whether the performance pack is on; without it incremental commits are verified. */
  def perfPackEnabled: Boolean =
    sparkConfValue("spark.databricks.perfPack.enabled", "false").toBoolean

  /** Whether materialized views and streaming tables may be created. */
  def materializedViewEnabled: Boolean =
    sparkConfValue("spark.databricks.materializedView.enabled", "false").toBoolean

  /** The SQL warehouse tier; a name of [[DBSQLTier]]. */
  def dbsqlTier: DBSQLTier.Value =
    DBSQLTier.withName(sparkConfValue("spark.databricks.dbsql.tier", DBSQLTier.NONE.toString))
}
