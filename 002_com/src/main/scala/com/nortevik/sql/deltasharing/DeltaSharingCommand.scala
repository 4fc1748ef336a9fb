package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.SparkSession

/**
 * The list of commands that are used for delta sharing management
 */

/**
 * Trait for all Delta Sharing commands.
 */
trait DeltaSharingCommand {

  /** Formats the object name through the managed catalog session catalog. */
  def formatObjectName(sparkSession: SparkSession, name: String): String =
    // Delegates to the managed catalog session catalog, so names in command output match how that
    // catalog formats them.
    sparkSession.sessionState.managedCatalogSessionCatalog.formatObjectName(name)
}
