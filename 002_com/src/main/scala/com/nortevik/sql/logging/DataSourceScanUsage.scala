/*
 * Records each data source a Spark query reads by walking the optimized logical plan. For V1
 * relations, it pairs each relation with its physical scan from the executed plan to borrow that
 * scan's metadata. JDBC relations are named by their dialect, other sources by class name, and V2
 * batch and streaming relations carry empty metadata. The result is None when the plan holds no
 * source relation.
 */
package com.nortevik.sql.logging

import org.apache.spark.sql.execution.{DataSourceScanExec, QueryExecution}
import org.apache.spark.sql.execution.DataSourceScanExecEdge._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelation
import org.apache.spark.sql.execution.datasources.v2.{DataSourceV2Relation, StreamingDataSourceV2Relation}
import org.apache.spark.sql.sources.BaseRelation

case class DataSourceScanUsage(
    sourceName: String,
    isStreaming: Boolean,
    apiVersion: String,
    scanMetadata: Map[String, String])

/**
 * Extractor of data source read information from a query execution.
 */
object DataSourceScanUsage extends DataSourceApiUsage with AdaptiveSparkPlanHelper {
  def apply(qe: QueryExecution, planWithMetrics: SparkPlanWithMetrics)
  : Option[Seq[DataSourceScanUsage]] = {

    // Map V1 relations to the actual scans.
    val v1RelToScanExec: Map[BaseRelation, DataSourceScanExec] =
        // The helper's collect also descends into adaptive query stages; toMap keeps the last scan
        // when two scans share one relation.
        collect(qe.executedPlan) {
      case scanExec: DataSourceScanExec => scanExec.relation -> scanExec
    }.toMap

    val dataSourceScanUsages: Seq[DataSourceScanUsage] = qe.optimizedPlan.collect {
      case l: LogicalRelation =>
        l.relation match {
          case jdbcRel: JDBCRelation =>
            val sourceName = JdbcDataSourceUsageUtils.getJDBCDialect(jdbcRel)
            // A relation with no matching physical scan gets an empty metadata map.
            val scanMetadata = v1RelToScanExec.get(jdbcRel).map(_.metadata).getOrElse(Map.empty)
            DataSourceScanUsage(sourceName, l.isStreaming, apiV1, scanMetadata)
          case v1Rel =>
            val isStreaming = l.isStreaming
            val sourceName = v1Rel.getClass.getName
            // Provider entries are appended after the scan's metadata, so on a shared key the
            // provider's value wins.
            val scanMetadata = (
              v1RelToScanExec.get(v1Rel).map(_.metadata).getOrElse(Map.empty) ++
                (v1Rel match {
                  case r: DataSourceScanUsageMetadataProvider => r.scanMetadata
                  case _ => Map.empty
                }))
            DataSourceScanUsage(sourceName, isStreaming, apiV1, scanMetadata)
        }
      case r: DataSourceV2Relation =>
        val sourceName = r.table.getClass.getName
        val isStreaming = r.isStreaming
        val scanMetadata = Map.empty[String, String]
        DataSourceScanUsage(sourceName, isStreaming, apiV2, scanMetadata)
      case r: StreamingDataSourceV2Relation =>
        val sourceName = r.stream.getClass.getName
        // The streaming flag is fixed to true rather than read from the relation.
        val isStreaming = true
        val scanMetadata = Map.empty[String, String]
        DataSourceScanUsage(sourceName, isStreaming, apiV2, scanMetadata)
    }
    if (dataSourceScanUsages.nonEmpty) Some(dataSourceScanUsages) else None
  }
}
