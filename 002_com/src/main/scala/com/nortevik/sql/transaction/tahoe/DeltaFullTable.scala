package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex
import com.nortevik.sql.transaction.tahoe.sources.DeltaDataSource

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation

/** Matches the relation of a whole table of the format, with the file index of its snapshot. */
object DeltaFullTable {
  def unapply(plan: LogicalPlan): Option[TahoeLogFileIndex] = plan match {
    case LogicalRelation(HadoopFsRelation(index: TahoeLogFileIndex, _, _, _, _, _), _, _, _) =>
      Some(index)
    case _ => None
  }

  /**
   * `plan` with each V2 relation of a table of the format read through the data source instead,
   * as the relation this extractor matches, with the same output attributes.
   */
  def withV1Relations(plan: LogicalPlan): LogicalPlan = plan transformUp {
    case DataSourceV2Relation(table: DeltaTableV2, output, _, _, _) =>
      val relation = new DeltaDataSource().createRelation(
        table.spark.sqlContext, Map("path" -> table.path.toString))
      LogicalRelation(relation, output, table.catalogTable, isStreaming = false)
  }
}
