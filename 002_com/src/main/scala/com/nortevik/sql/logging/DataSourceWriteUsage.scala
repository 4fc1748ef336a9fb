package com.nortevik.sql.logging

import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelation
import org.apache.spark.sql.execution.datasources.v2.WriteToDataSourceV2Exec
import org.apache.spark.sql.execution.streaming.continuous.WriteToContinuousDataSourceExec
import org.apache.spark.sql.execution.streaming.sources.MicroBatchWrite
import org.apache.spark.sql.sources.DataSourceRegister

// Identifies a particular write to a data source.
case class DataSourceWriteUsage(
  // Source being used.
  sourceName: String,
  // `true`: Structured Streaming, `false`: Batch.
  isStreaming: Boolean,
  // DS v1, v2.
  apiVersion: String,
  // For data sources that want to report additional information about their usage.
  writeMetadata: Map[String, String])

// Extractor object for finding writes to data sources.
object DataSourceWriteUsage
  extends DataSourceApiUsage
  with AdaptiveSparkPlanHelper {

  // Given a [[QueryExecution]], tries to determine if it's write to a data source. If so, returns
  // the [[DataSourceWriteUsage]] describing the write, else `None`.
  def apply(qe: QueryExecution): Option[DataSourceWriteUsage] = {
    // Unwrap adaptive query execution first so the match sees the real root node; otherwise
    // AQE-wrapped writes would fall to the default case and yield None.
    val plan = stripAQEPlan(qe.executedPlan)
    val writeUsage = plan match {
      // DS v1 api.
      case ExecutedCommandExec(cmd) => cmd match {
        // Table creation with a data source provider.
        case CreateDataSourceTableCommand(table, _) =>
          // A table with no provider is recorded as "?".
          DataSourceWriteUsage(table.provider.getOrElse("?"), isStreaming = false, apiV1, Map.empty)
        // Saves through a creatable relation provider.
        case SaveIntoDataSourceCommand(_, dataSource: JdbcRelationProvider, options, _) =>
          DataSourceWriteUsage(
            JdbcDataSourceUsageUtils.getJDBCDialect(dataSource, options),
            isStreaming = false, apiV1, Map.empty)
        // This must stay after the JdbcRelationProvider case, or JDBC saves would be reported by
        // provider class name instead of by dialect.
        case SaveIntoDataSourceCommand(_, dataSource, _, _) =>
          val writeMetadata = dataSource match {
            case p: DataSourceWriteUsageMetadataProvider => p.writeMetadata
            case _ => Map.empty[String, String]
          }
          DataSourceWriteUsage(
            dataSource.getClass.getName, isStreaming = false, apiV1, writeMetadata)
        // Inserts into an existing data source relation.
        case InsertIntoDataSourceCommand(logicalRelation, _, _) =>
          logicalRelation.relation match {
            case r: JDBCRelation =>
              DataSourceWriteUsage(
                JdbcDataSourceUsageUtils.getJDBCDialect(r),
                isStreaming = false, apiV1, Map.empty)
            // Checked after JDBCRelation for the same reason: JDBC inserts are named by dialect.
            case r =>
              val writeMetadata = r match {
                case p: DataSourceWriteUsageMetadataProvider => p.writeMetadata
                case _ => Map.empty[String, String]
              }
              DataSourceWriteUsage(
                logicalRelation.relation.getClass.getName,
                isStreaming = false, apiV1, writeMetadata)
          }
        // Inserts into a directory with a data source provider.
        case InsertIntoDataSourceDirCommand(_, provider, _, _) =>
          DataSourceWriteUsage(provider, isStreaming = false, apiV1, Map.empty)
        case _ => null
      }

      case dwce: DataWritingCommandExec =>
        dwce.cmd match {
          // Writes to file sources.
          case InsertIntoHadoopFsRelationCommand(_, _, _, _, _, fileFormat, _, _, _, _, _, _) =>
            val formatName = fileFormat match {
              // Registered formats report their short name, such as "parquet"; others fall back to
              // the class name.
              case d: DataSourceRegister => d.shortName()
              case d => d.getClass.getName
            }
            DataSourceWriteUsage(formatName, isStreaming = false, apiV1, Map.empty)
          case _ => null
        }

      // DS v2 api.
      case w: WriteToDataSourceV2Exec =>
        w.batchWrite match {
          // Micro-batch streaming writes also run through WriteToDataSourceV2Exec, so this case
          // reports isStreaming = true and names the wrapped writeSupport to identify the source.
          case m: MicroBatchWrite =>
            DataSourceWriteUsage(m.writeSupport.getClass.getName, isStreaming = true, apiV2,
              Map.empty)
          case m =>
            DataSourceWriteUsage(m.getClass.getName, isStreaming = false, apiV2, Map.empty)
        }

      case w: WriteToContinuousDataSourceExec =>
        DataSourceWriteUsage(w.write.getClass.getName, isStreaming = true, apiV2, Map.empty)

      case _ => null
    }

    // The unmatched branches return null so that Option turns them into None here.
    Option(writeUsage)
  }
}
