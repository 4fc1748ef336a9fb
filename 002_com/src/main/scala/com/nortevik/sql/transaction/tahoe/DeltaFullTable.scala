package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/** Matches the relation of a whole table of the format, with the file index of its snapshot. */
object DeltaFullTable {
  def unapply(plan: LogicalPlan): Option[TahoeLogFileIndex] = plan match {
    case LogicalRelation(HadoopFsRelation(index: TahoeLogFileIndex, _, _, _, _, _), _, _, _) =>
      Some(index)
    case _ => None
  }
}
