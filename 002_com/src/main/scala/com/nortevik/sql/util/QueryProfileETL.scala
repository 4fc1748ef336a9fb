package com.nortevik.sql.util

import java.sql.Timestamp

import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

import org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.types._

import com.nortevik.sql.logging.QueryProfile
import com.nortevik.sql.serialization.marshalling.{SQLMetric, UnknownDataSourceScanExec}
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.schema.SchemaMergingUtils

case class QueryProfileETL(spark: SparkSession, usage: DataFrame) {
  import QueryProfileETLSchemas._
  import spark.implicits._

  private lazy val input: Dataset[UsageRecord] = {
    usage.as[UsageRecord]
  }

  lazy val queries: DataFrame = {
    input.flatMap { record =>
      try {
        val qp = QueryProfile.fromProtoBase64(record.blob)
        Seq(QueryProfileETL.buildQueryRow(record, qp))
      } catch {
        // A record whose blob fails to decode or whose rows fail to build yields no row, so one
        // bad record does not fail the whole job.
        case NonFatal(e) =>
          Seq()
      }
    }.toDF
  }

  lazy val operators: DataFrame = {
    input.flatMap { record =>
      try {
        val qp = QueryProfile.fromProtoBase64(record.blob)
        val query = QueryProfileETL.buildQueryRow(record, qp)
        // The query passed here is the one built inside buildQueryRow before its copy, so its root
        // and leaves are null in every operator row.
        QueryProfileETL.buildOperators(record, qp, query)
      } catch {
        // Same rule as in queries: any non-fatal failure, including a plan node without the
        // profiling metrics tag, drops only that record.
        case NonFatal(e) =>
          Seq()
      }
    }.toDF.selectExpr("query", "date", "op.*", "children")
  }
}

object QueryProfileETL {
  import QueryProfileETLSchemas._

  def getQueryEntryPoint(qp: QueryProfile): QueryEntryPoint = {
    import com.nortevik.sql.serialization.protobuf.QueryProfile.ExecutionEnv
    // Order decides ties: a Thrift server query wins over any context key, and a context holding
    // both jobId and notebookId counts as a job.
    if (qp.executionEnv == Some(ExecutionEnv.THRIFT_SERVER)) QueryEntryPoint.ThriftServer
    else if (qp.commandContext.contains("jobId")) QueryEntryPoint.DatabricksJob
    else if (qp.commandContext.contains("notebookId")) QueryEntryPoint.DatabricksNotebook
    else if (qp.parentExecutionId.isDefined) QueryEntryPoint.ParentQuery
    else QueryEntryPoint.Unknown
  }

  def buildQueryOrigin(record: UsageRecord, qp: QueryProfile): QueryOrigin = QueryOrigin(
    shardName = record.shardName, // Shard the record was logged from
    clusterId = record.tags.get("clusterId"), // Cluster id from the record tags
    organization = record.organization, // Organization identifier
    appId = qp.appId, // Spark application identifier
    executionId = qp.executionId, // Spark query execution identifier
    parentExecutionId = qp.parentExecutionId, // Parent execution identifier, if any
    entryPoint = getQueryEntryPoint(qp).name, // How the query was submitted
    callSite = qp.callSite, // Spark call site
    isStreaming = qp.isStreaming) // Streaming query indicator

  def buildQueryRow(record: UsageRecord, qp: QueryProfile): QueryRow = {
    val query: QueryRow = QueryRow(
      id = qp.id.toString, // Query profile id
      context = qp.commandContext, // Command context of the query
      tags = record.tags, // Map of tags of the usage record
      date = record.date, // Date of the usage record
      timeLogEvent = new Timestamp(record.timestamp), // Time of the usage record
      origin = buildQueryOrigin(record, qp), // Column group with query origin information
      // Time when query was submitted
      timeSubmitted = new Timestamp(qp.timeSubmittedUnixMs),
      // Time when query was completed
      timeCompleted = new Timestamp(qp.timeCompletedUnixMs),
      root = null, // Filled in below from the operator tree
      leaves = null, // Filled in below from the operator tree
      metrics = qp.queryMetrics, // Column group with query metrics
      // Column group with streaming query information
      streamContext = qp.streamingContext.map(s => StreamingRow(
        checkpointLocation = s.checkpointLocation,
        queryId = s.queryId.toString, // Streaming query identifier
        runId = s.runId.toString, // Streaming run identifier
        batchId = s.batchId // Streaming batch id
      )),
      protoBase64 = record.blob // Original base64-encoded profile
    )
    // Construct the operator tree for this query.
    val ops = buildOperators(record, qp, query)
    // The root operator is appended last.
    val root = ops.last.op
    // Leaf operators have no children.
    val leaves = ops.filter(_.children.isEmpty).map(_.op)
    query.copy(root = root, leaves = leaves)
  }

  def buildOperators(record: UsageRecord, qp: QueryProfile, query: QueryRow): Seq[OperatorRow] = {
    val ops = ArrayBuffer.empty[OperatorRow]
    buildOperatorsRec(record, qp, qp.executedPlan, ops, query)
    ops
  }

  def buildOperatorsRec(record: UsageRecord,
                        qp: QueryProfile,
                        plan: SparkPlan,
                        res: ArrayBuffer[OperatorRow],
                        query: QueryRow): OperatorRow = {
    // Children are built first, so ids follow post-order. For a Project over a Filter over a scan,
    // the ids are scan 0, Filter 1, Project 2.
    val children = plan.children.map(buildOperatorsRec(record, qp, _, res, query))
    // Get output rows.
    val rowsOut: Option[SQLMetric] = qp.metricByName(plan, "number of output rows")
    val op = SparkPlanRow(
      id = res.length,
      name = plan.nodeName, // Plan node name
      expressions = plan.expressions.map(_.asCode).toList, // Catalyst expressions in operator
      output = plan.output.map(_.toString), // Attributes that result from this operation
      metrics = plan
        .getTagValue(SparkPlan.PROFILING_SQL_METRICS_TAG)
        .get
        .map(m => (m.name, m))
        .toMap,
      // Number of output rows for this operator, or else output rows of its first child
      rowsOut = rowsOut.orElse(children.headOption.flatMap(_.op.rowsOut)),
      // For a leaf node in the execution plan, UnknownDataSourceScanExec captures the details
      // of the table being scanned.
      scan = plan match {
        case unknownScan: UnknownDataSourceScanExec => Some(DataSourceScanRow(
          // Table identifier that is read
          unknownScan.tableIdentifier,
          // List of root paths being read
          unknownScan.relation.location.map(_.rootPaths.map(_.toString)).getOrElse(Seq()),
          // The data source location expressed as a string
          unknownScan.relation.location.map(_.toString),
          // The name of the relation
          unknownScan.relation.name,
          // Description of the relation
          unknownScan.relation.desc,
          // Schema that is being read
          unknownScan.requiredSchema.catalogString))
        case other: SparkPlan => None
      }
    )
    // Build the connected operator.
    val opRow = OperatorRow(query, query.date, op, children.map(_.op))
    res.append(opRow)
    opRow
  }

  /**
   * Returns None when equal, otherwise the first mismatch found. Struct fields are compared sorted
   * by name, and nullability, containsNull, valueContainsNull and field metadata are never
   * compared. For example, struct<b:int,a:string> matches struct<a:string,b:int>.
   */
  def equalsIgnoreOrder(a: DataType, b: DataType): Option[String] = {
    (a, b) match {
      case (sa: StructType, sb: StructType) =>
        val saFields = sa.fields.sortBy(_.name).toList
        val sbFields = sb.fields.sortBy(_.name).toList
        // Checked before zipping, because zip would silently drop extra fields.
        if (saFields.length != sbFields.length) {
          Some("number of fields mismatch")
        } else {
          saFields.zip(sbFields).flatMap { case (fa, fb) =>
            if (fa.name != fb.name) {
              Some(s"field name mismatch: `${fa.name}` does not equal `${fb.name}`")
            } else {
              equalsIgnoreOrder(fa.dataType, fb.dataType)
            }
          }.headOption
        }
      case (sa: ArrayType, sb: ArrayType) =>
        equalsIgnoreOrder(sa.elementType, sb.elementType)
      case (ma: MapType, mb: MapType) =>
        // The key mismatch is reported first, and the value types are compared only if the keys
        // match.
        equalsIgnoreOrder(ma.keyType, mb.keyType).orElse {
          equalsIgnoreOrder(ma.valueType, mb.valueType)
        }
      case (fa, fb) =>
        if (fa == fb) {
          None
        } else {
          Some(s"$fa does not equal $fb")
        }
    }
  }

  def updateSchema(spark: SparkSession, table: TableIdentifier, newSchema: StructType): Unit = {
    val oldSchema = spark.table(table.quotedString).schema
    val mergedSchema = SchemaMergingUtils.mergeSchemas(oldSchema, newSchema)
    // Only proceed when merging the old schema into the new one yields the new schema,
    // ignoring field order.
    val failReasonOpt = equalsIgnoreOrder(newSchema, mergedSchema)
    // The check passes only when newSchema already covers every old field with a compatible type,
    // so the table gains columns and never loses them.
    if (failReasonOpt.isEmpty) {
      val (deltaLog, snapshot) = DeltaLog.forTableWithSnapshot(spark, table)
      val update = snapshot.metadata.copy(schemaString = mergedSchema.json)
      // The transaction starts from the snapshot whose metadata was copied, so the commit is based
      // on that version.
      deltaLog.startTransaction(Some(snapshot)).commit(update :: Nil, DeltaOperations.ManualUpdate)
    } else {
      throw new SparkUnsupportedOperationException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0147",
        messageParameters = Map(
          "oldSchema" -> oldSchema.treeString,
          "newSchema" -> newSchema.treeString,
          "reason" -> failReasonOpt.get))
    }
  }
}
