package com.nortevik.sql.dlt

import java.util.concurrent.atomic.AtomicReference

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.UNRESOLVED_EVENT_LOG

/**
 * A call of the event_log table function on the table `table`, waiting for analysis.
 * `originalUTVF` holds the table-function call it was made from, or null when it was made
 * directly; [[EventLogAnalysis]] resolves the nodes that hold null.
 */
case class UnresolvedEventLogWithTable(
    table: TableIdentifier,
    originalUTVF: AtomicReference[LogicalPlan] = new AtomicReference[LogicalPlan](null))
  extends LeafNode {

  override lazy val resolved = false

  override def output: Seq[Attribute] = Nil

  final override val nodePatterns: Seq[TreePattern] = Seq(UNRESOLVED_EVENT_LOG)
}
