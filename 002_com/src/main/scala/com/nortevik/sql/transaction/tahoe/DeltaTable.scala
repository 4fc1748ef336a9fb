package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex

import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/** Matches a relation that reads a table of the format, giving the table's file index. */
object DeltaTable {
  def unapply(relation: LogicalRelation): Option[TahoeFileIndex] = relation.relation match {
    case HadoopFsRelation(index: TahoeFileIndex, _, _, _, _, _) => Some(index)
    case _ => None
  }
}
