package com.nortevik.sql

import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation

/**
 * Extractor for writer node (e.g., AppendData, Overwrite) into Streaming Table.
 */
object StreamingTableWrite {
  def unapply(plan: LogicalPlan): Option[(V2WriteCommand, StreamingTable)] = plan match {
    // This matches only V2 write commands whose target relation wraps a StreamingTable.
    case w: V2WriteCommand => w.table match {
      case DataSourceV2Relation(table: StreamingTable, _, _, _, _) => Some((w, table))
      case _ => None
    }
    case _ => None
  }
}
