/*
 * Defines plain case-class row shapes for a flattened query profile. A QueryRow nests its
 * QueryOrigin, the root and leaf SparkPlanRow nodes, the profile's metrics and an optional
 * StreamingRow. An OperatorRow repeats its whole QueryRow next to one plan node and that node's
 * children. A SparkPlanRow can carry a DataSourceScanRow for a scan. The types only hold data,
 * with no shared state or call order.
 */
package com.nortevik.sql.util

import java.sql.Timestamp

import com.nortevik.sql.logging.QueryProfile
import com.nortevik.sql.serialization.marshalling.SQLMetric
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.util.CallSiteEdge.CallSite

object QueryProfileETLSchemas {

  /**
   * Leaves is a Seq, so a plan with several leaf nodes gives several entries, and streamContext
   * stays None when a query has no streaming context.
   */
  case class QueryRow(
      id: String,
      context: Map[String, String],
      tags: Map[String, String],
      // Query execution date
      date: String,
      timeLogEvent: Timestamp,
      origin: QueryOrigin,
      timeSubmitted: Timestamp,
      timeCompleted: Timestamp,
      root: SparkPlanRow,
      leaves: Seq[SparkPlanRow],
      metrics: QueryProfile.QueryMetrics,
      streamContext: Option[StreamingRow],
      // Base64-encoded protobuf
      protoBase64: String)

  /**
   * Each row embeds the full QueryRow, so every operator row of one query repeats the same query
   * fields.
   */
  case class OperatorRow(
      query: QueryRow,
      // Query execution date
      date: String,
      op: SparkPlanRow,
      children: Seq[SparkPlanRow]
  )

  case class QueryOrigin(
      shardName: String,
      clusterId: Option[String],
      organization: String,
      appId: String,
      executionId: String,
      parentExecutionId: Option[String],
      entryPoint: String,
      callSite: CallSite,
      isStreaming: Boolean)

  case class StreamingRow(
      checkpointLocation: String,
      queryId: String,
      runId: String,
      batchId: Long)

  /**
   * Each case object fixes its own name string, and because the trait is sealed, a match over the
   * five objects below is exhaustive.
   */
  sealed trait QueryEntryPoint {
    val name: String
  }

  object QueryEntryPoint {
    case object ThriftServer extends QueryEntryPoint {
      override val name: String = "thrift-server"
    }
    case object DatabricksJob extends QueryEntryPoint {
      override val name: String = "job"
    }
    case object DatabricksNotebook extends QueryEntryPoint {
      override val name: String = "notebook"
    }
    case object Unknown extends QueryEntryPoint {
      override val name: String = "unknown"
    }
    case object ParentQuery extends QueryEntryPoint {
      override val name: String = "parent-query"
    }
  }

  case class DataSourceScanRow(
      tableId: Option[TableIdentifier],
      paths: Seq[String],
      fileIndex: Option[String],
      relationClassName: String,
      relationDesc: String,
      requiredSchema: String)

  /**
   * Scan defaults to None, so this can be built with no arguments.
   */
  case class SparkPlanSpecificRow(scan: Option[DataSourceScanRow] = None)

  case class SparkPlanRow(
      id: Long,
      name: String,
      expressions: Seq[String],
      output: Seq[String],
      metrics: Map[String, SQLMetric],
      rowsOut: Option[SQLMetric],
      scan: Option[DataSourceScanRow])

  /**
   * Unlike the other rows, this keeps its timestamp as a Long rather than a Timestamp and carries
   * its payload as one String blob.
   */
  case class UsageRecord(
      tags: Map[String, String],
      date: String,
      timestamp: Long,
      shardName: String,
      organization: String,
      blob: String
  )
}
