package com.nortevik.sql.transaction.tahoe.commands

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryCommand}

/**
 * A parsed CLONE statement, before it is resolved against its source table: the source, the
 * target table, whether the clone is shallow, how the target is created (`operation`, with
 * `ifNotExists`), the table properties set over the source's, and the target's location when
 * given. The table format's analysis makes it the creation of the target by a
 * [[CloneTableCommand]].
 */
case class CloneTableStatement(
    source: LogicalPlan,
    target: TableIdentifier,
    isShallow: Boolean,
    operation: TableCreationModes.CreationMode,
    ifNotExists: Boolean,
    tablePropertyOverrides: Map[String, String],
    location: Option[String]) extends UnaryCommand {

  override def child: LogicalPlan = source

  override protected def withNewChildInternal(newChild: LogicalPlan): CloneTableStatement =
    copy(source = newChild)
}
