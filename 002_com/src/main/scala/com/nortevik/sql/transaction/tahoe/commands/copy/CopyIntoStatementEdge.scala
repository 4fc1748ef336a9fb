package com.nortevik.sql.transaction.tahoe.commands.copy

import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryCommand}

/**
 * A parsed COPY INTO statement, before it is resolved against its target table: the target table,
 * the source location, the optional name of the storage credential that reads it, the source's
 * file format and its options. The table format's analysis makes it a [[CopyIntoCommandEdge]].
 */
case class CopyIntoStatementEdge(
    target: LogicalPlan,
    source: String,
    sourceCredential: Option[String],
    fileFormat: String,
    formatOptions: Map[String, String]) extends UnaryCommand {

  override def child: LogicalPlan = target

  override protected def withNewChildInternal(newChild: LogicalPlan): CopyIntoStatementEdge =
    copy(target = newChild)
}
