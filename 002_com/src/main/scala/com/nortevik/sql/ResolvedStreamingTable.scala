/*
 * Matches a streaming-table view, bare or under a Project, and returns its catalog entry together
 * with the LogicalRelation that backs it. A view whose only leaf is a LocalRelation yields no
 * match, and any other leaf shape raises an internal error.
 */
package com.nortevik.sql

import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.LogicalRelation

/**
 * Extractor for a Streaming Table wrapped in a view.
 */
object ResolvedStreamingTable {

  private def getBackingTable(viewPlan: LogicalPlan): Option[LogicalRelation] = {
    // The plan needs exactly one leaf. For example, a join over two LogicalRelation leaves falls
    // through to the error case.
    viewPlan.collectLeaves() match {
      case Seq(backingTable: LogicalRelation) =>
        Some(backingTable)
      case Seq(_: LocalRelation) =>
        // View of a query
        None
      case _ =>
        throw StreamingTableErrors
          .streamingTableOperationInternalError("Resolve Streaming Table")
    }
  }

  /** Returns the view's catalog entry and backing table. */
  def unapply(plan: LogicalPlan): Option[(CatalogTable, LogicalRelation)] = plan match {
    case Project(_, View(desc, _, child)) if desc.isStreamingTable =>
      getBackingTable(child).map((desc, _))
    case View(desc, _, child) if desc.isStreamingTable =>
      getBackingTable(child).map((desc, _))
    case _ => None
  }
}
