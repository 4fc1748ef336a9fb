/*
 * Matches an AppendData write into a DataSourceV2Relation that wraps a StreamingTable, and returns
 * both the relation and the table.
 */
package com.nortevik.sql

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation

/**
 * Extractor for AppendData writer node into Streaming Table.
 */
object AppendStreamingTable {
  def unapply(a: AppendData): Option[(DataSourceV2Relation, StreamingTable)] = {
    // No match is reported until the appended query is resolved.
    if (!a.query.resolved) {
      None
    } else {
      a.table match {
        case r@DataSourceV2Relation(st: StreamingTable, _, _, _, _) =>
          Some(r, st)
        case _ => None
      }
    }
  }
}
