package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.managedcatalog.ManagedCatalog
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * A command run by the catalog service through the session's managed catalog.
 */
trait ManagedCatalogCommand extends LeafRunnableCommand {
  /** The managed catalog of the session. */
  protected def managedCatalog(sparkSession: SparkSession): ManagedCatalog =
    sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog
}
