/*
 * Defines Spark SQL leaf commands that add or remove tag strings, either on a securable or on one
 * named column of a table. Each run passes its identifier, column name when present, and tag list
 * unchanged to the managed catalog session catalog, reached through the SessionStateEdgeOps
 * extension on the session state. Mixing in IgnoreCachedData keeps Spark's cache substitution from
 * rewriting these plans.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.acl
import com.nortevik.sql.acl.TableSecurableIdentifier
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * The family of commands that set or unset tags on securables and columns.
 */
sealed trait TaggingCommand extends LeafRunnableCommand with IgnoreCachedData

/**
 * The command for setting securable tags.
 */
case class SetSecurableTagsCommand(
    securableIdentifier: acl.SecurableIdentifier,
    tags: Seq[String]) extends TaggingCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Any exception from the catalog call propagates out of run uncaught, so the command fails as
    // a whole.
    sparkSession.sessionState.managedCatalogSessionCatalog.setSecurableTags(
      securableIdentifier,
      tags)
    // Only catalog state changes, so no result rows are returned.
    Seq.empty[Row]
  }
}

/**
 * The command for unsetting securable tags.
 */
case class UnsetSecurableTagsCommand(
    securableIdentifier: acl.SecurableIdentifier,
    tags: Seq[String]) extends TaggingCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    sparkSession.sessionState.managedCatalogSessionCatalog.unsetSecurableTags(
      securableIdentifier,
      tags)
    Seq.empty[Row]
  }
}

/**
 * The command for setting column tags.
 */
case class SetColumnTagsCommand(
    tableIdentifier: TableSecurableIdentifier,
    columnName: String,
    tags: Seq[String]) extends TaggingCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The column name is passed as written, with no case normalization or existence check here.
    sparkSession.sessionState.managedCatalogSessionCatalog.setColumnTags(
      tableIdentifier,
      columnName,
      tags)
    Seq.empty[Row]
  }
}

/**
 * The command for unsetting column tags.
 */
case class UnsetColumnTagsCommand(
    tableIdentifier: TableSecurableIdentifier,
    columnName: String,
    tags: Seq[String]) extends TaggingCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Tag removal goes to a separate catalog method rather than a flag on setColumnTags.
    sparkSession.sessionState.managedCatalogSessionCatalog.unsetColumnTags(
      tableIdentifier,
      columnName,
      tags)
    Seq.empty[Row]
  }
}
