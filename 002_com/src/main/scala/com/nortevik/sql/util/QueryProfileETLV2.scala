/*
 * Turns serialized query profiles into flat analytic rows and Spark DataFrames. A profile is
 * decoded from base64 and then walked, starting at buildQuery. buildOperator visits the physical
 * plan in pre-order and fills one shared buffer of operator rows. Each operator row carries its
 * expressions, its metrics, and optional scan, aggregate, join and write detail. Stage rows are
 * built after the operator buffer is complete, because they look up which operators ran in each
 * stage. The to* methods then explode the nested query rows into per-entity tables, and each of
 * those tables keeps a small query struct for joining back.
 */
package com.nortevik.sql.util

import java.sql.Timestamp
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import scala.collection.mutable
import scala.util.control.NonFatal

import com.nortevik.photon.{
  PhotonAgg,
  PhotonBroadcastHashJoinExec,
  PhotonBroadcastNestedLoopJoinExec,
  PhotonShuffledHashJoinExec
}
import com.nortevik.sql.logging.{QueryProfile, StageData}
import com.nortevik.sql.serialization.marshalling.{
  PhotonUnknownDataSourceScanExec,
  UnknownAdaptiveSparkPlanExec,
  UnknownBaseRelation,
  UnknownDataSourceScanExec,
  UnknownFileFormat,
  UnknownSparkPlan
}
import com.nortevik.sql.serialization.protobuf.{QueryProfile => QueryProfilePB}
import com.nortevik.sql.transaction.tahoe.commands.CreateDeltaTableCommand

import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.BucketSpec
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.objects.StaticInvoke
import org.apache.spark.sql.catalyst.plans._
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec
import org.apache.spark.sql.execution.aggregate.BaseAggregateExec
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.execution.datasources.v2.V2CommandExec
import org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand
import org.apache.spark.sql.execution.exchange.{
  ShuffleExchangeExec,
  ShuffleExchangeLike
}
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.util.{UtilsEdge => Utils}

object QueryProfileETLV2 {
  /**
   * Maps each information-schema table name to its column list. getScannedInfoSchemaTable uses it
   * to guess which of these tables a local scan returns, by comparing column-name sets.
   */
  private val infoSchemaTables = Map(
    "catalog_privileges" -> Seq(
      "grantor",
      "grantee",
      "catalog_name",
      "privilege_type",
      "is_grantable",
      "inherited_from"
    ),
    "catalogs" -> Seq(
      "catalog_name",
      "catalog_owner",
      "comment",
      "created",
      "created_by",
      "last_altered",
      "last_altered_by"
    ),
    "check_constraints" -> Seq(
      "constraint_catalog",
      "constraint_schema",
      "constraint_name",
      "check_clause",
      "sql_path",
      "comment"
    ),
    "columns" -> Seq(
      "table_catalog",
      "table_schema",
      "table_name",
      "column_name",
      "ordinal_position",
      "column_default",
      "is_nullable",
      "full_data_type",
      "data_type",
      "character_maximum_length",
      "character_octet_length",
      "numeric_precision",
      "numeric_precision_radix",
      "numeric_scale",
      "datetime_precision",
      "interval_type",
      "interval_precision",
      "maximum_cardinality",
      "is_identity",
      "identity_generation",
      "identity_start",
      "identity_increment",
      "identity_maximum",
      "identity_minimum",
      "identity_cycle",
      "is_generated",
      "generation_expression",
      "is_system_time_period_start",
      "is_system_time_period_end",
      "system_time_period_timestamp_generation",
      "is_updatable",
      "partition_index",
      "comment"
    ),
    "referential_constraints" -> Seq(
      "constraint_catalog",
      "constraint_schema",
      "constraint_name",
      "unique_constraint_catalog",
      "unique_constraint_schema",
      "unique_constraint_name",
      "match_option",
      "update_rule",
      "delete_rule"
    ),
    "routines" -> Seq(
      "specific_catalog",
      "specific_schema",
      "specific_name",
      "routine_catalog",
      "routine_schema",
      "routine_name",
      "routine_owner",
      "routine_type",
      "data_type",
      "full_data_type",
      "character_maximum_length",
      "character_octet_length",
      "numeric_precision",
      "numeric_precision_radix",
      "numeric_scale",
      "datetime_precision",
      "interval_type",
      "interval_precision",
      "maximum_cardinality",
      "routine_body",
      "routine_definition",
      "external_name",
      "external_language",
      "parameter_style",
      "is_deterministic",
      "sql_data_access",
      "is_null_call",
      "security_type",
      "sql_path",
      "comment",
      "created",
      "created_by",
      "last_altered",
      "last_altered_by"
    ),
    "routine_parameters" -> Seq(
      "specific_catalog",
      "specific_schema",
      "specific_name",
      "ordinal_position",
      "parameter_mode",
      "is_result",
      "as_locator",
      "parameter_name",
      "data_type",
      "full_data_type",
      "character_maximum_length",
      "character_octet_length",
      "numeric_precision",
      "numeric_precision_radix",
      "numeric_scale",
      "datetime_precision",
      "interval_type",
      "interval_precision",
      "maximum_cardinality",
      "parameter_default",
      "comment"
    ),
    "routine_columns" -> Seq(
      "specific_catalog",
      "specific_schema",
      "specific_name",
      "ordinal_position",
      "column_name",
      "data_type",
      "full_data_type",
      "character_maximum_length",
      "character_octet_length",
      "numeric_precision",
      "numeric_precision_radix",
      "numeric_scale",
      "datetime_precision",
      "interval_type",
      "interval_precision",
      "maximum_cardinality",
      "comment"
    ),
    "routine_privileges" -> Seq(
      "grantor",
      "grantee",
      "specific_catalog",
      "specific_schema",
      "specific_name",
      "routine_catalog",
      "routine_schema",
      "routine_name",
      "privilege_type",
      "is_grantable",
      "inherited_from"
    ),
    "schema_privileges" -> Seq(
      "grantor",
      "grantee",
      "catalog_name",
      "schema_name",
      "privilege_type",
      "is_grantable",
      "inherited_from"
    ),
    "schemata" -> Seq(
      "catalog_name",
      "schema_name",
      "schema_owner",
      "comment",
      "created",
      "created_by",
      "last_altered",
      "last_altered_by"
    ),
    "table_privileges" -> Seq(
      "grantor",
      "grantee",
      "table_catalog",
      "table_schema",
      "table_name",
      "privilege_type",
      "is_grantable",
      "inherited_from"
    ),
    "tables" -> Seq(
      "table_catalog",
      "table_schema",
      "table_name",
      "table_type",
      "is_insertable_into",
      "commit_action",
      "table_owner",
      "comment",
      "created",
      "created_by",
      "last_altered",
      "last_altered_by",
      "data_source_format",
      "storage_sub_directory"
    ),
    "views" -> Seq(
      "table_catalog",
      "table_schema",
      "table_name",
      "view_definition",
      "check_option",
      "is_updatable",
      "is_insertable_into",
      "sql_path"
    ),
    "table_constraints" -> Seq(
      "constraint_catalog",
      "constraint_schema",
      "constraint_name",
      "table_catalog",
      "table_schema",
      "table_name",
      "constraint_type",
      "is_deferrable",
      "initially_deferred",
      "enforced"
    ),
    "constraint_column_usage" -> Seq(
      "table_catalog",
      "table_schema",
      "table_name",
      "column_name",
      "constraint_catalog",
      "constraint_schema",
      "constraint_name"
    ),
    "key_column_usage" -> Seq(
      "constraint_catalog",
      "constraint_schema",
      "constraint_name",
      "table_catalog",
      "table_schema",
      "table_name",
      "column_name",
      "ordinal_position",
      "position_in_unique_constraint"
    ),
    "constraint_table_usage" -> Seq(
      "table_catalog",
      "table_catalog",
      "table_schema",
      "table_name",
      "constraint_catalog",
      "constraint_schema",
      "constraint_name"
    )
  )

  /**
   * Decodes the blob and builds the full query row. It then takes the row's sanitized form and
   * serializes it to JSON. Any decode or build failure propagates to the caller.
   */
  def toSanitizedBlob(blob: String): String = {
    val query = queryRowFromQueryProfileBlob(blob)
    val sanitizedQuery = query.sanitized
    JsonUtils.toJson(sanitizedQuery)
  }

  /**
   * Decodes a base64 protobuf profile and builds its row. Unlike fromUsageLogs, it does not catch
   * errors, so a malformed blob throws.
   */
  def queryRowFromQueryProfileBlob(blob: String): QPLQueryRow = {
    val queryProfile = QueryProfile.fromProtoBase64(blob)
    buildQuery(queryProfile)
  }

  /**
   * Parses each usage-log row's profile blob into a query row. It returns one flat DataFrame
   * holding the query columns followed by the usage columns.
   */
  def fromUsageLogs(usageLogsDF: DataFrame): DataFrame = {
    import usageLogsDF.sparkSession.implicits._
    usageLogsDF
      .as[UsageLogsRow]
      .flatMap { usage =>
        // Decoding and plan building both run inside the try, so a failure in either step drops
        // only that one row.
        try {
          val queryProfile = QueryProfile.fromProtoBase64(usage.protoBase64)
          Seq(ParsedQPLRow(usage, buildQuery(queryProfile)))
        } catch {
          // A row that fails to parse yields an empty Seq, so flatMap silently drops it. Fatal
          // errors are not caught and still abort the task.
          case NonFatal(_) => Nil
        }
      }
      .toDF()
      .select(col("query.*"), col("usage.*"))

  }

  /**
   * Returns the first information-schema table whose columns contain all of the scan's output
   * names, or whose columns all appear in the scan's output. A scan with no columns matches any
   * table. The map holds many entries, so when several tables match, the result follows the hash
   * map's iteration order and not the order written above.
   */
  def getScannedInfoSchemaTable(localScan: LocalTableScanExec): Option[String] = {
    val requiredColumns = localScan.output.map(_.name)
    infoSchemaTables.find { case (_, columns) =>
      requiredColumns.forall(columns.contains) || columns.forall(requiredColumns.contains)
    }.map(_._1)
  }

  /**
   * Sorts an out-of-memory stage failure into a fixed label by substring matching. A result needs
   * both a query failure and at least one stage failure, and only the first stage failure is read.
   * The branches are tried in order and the first hit wins. For example, a message holding both
   * "takeOrdered" and "Java heap space" is labeled "takeOrdered".
   */
  def buildOomCategory(
      queryFailure: Option[String],
      stageFailures: Seq[String]): Option[String] = {
    val stageFailure = stageFailures.headOption
    // A query-level failure alone is not enough, because the label comes entirely from the stage
    // message.
    if (queryFailure.isEmpty || stageFailure.isEmpty) {
      None
    } else if (stageFailure.get.contains("Job aborted due to stage failure")
        && stageFailure.get.contains("java.lang.OutOfMemoryError")) {
      // The java.lang.OutOfMemoryError branch is checked before the SparkOutOfMemoryError branch.
      // The more specific call-site markers appear before the generic heap and GC messages, so
      // that they take priority.
      val msg = stageFailure.get
      // java.lang.OutOfMemoryError
      if (msg.contains("takeOrdered")) {
        Some("takeOrdered")
      } else if (msg.contains("encodeUnsafeRows")) {
        Some("encodeUnsafeRows")
      } else if (msg.contains("DirectTaskResult")) {
        Some("DirectTaskResult")
      } else if (msg.contains("Cannot reserve additional contiguous bytes in the vectorized reader")) {
        Some("Vectorized Reader")
      } else if (msg.contains("InMemoryLogReplay")) {
        Some("InMemoryLogReplay")
      } else if (msg.contains("SortMergeJoinScanner")) {
        Some("SortMergeJoinScanner")
      } else if (msg.contains("CachedRDDBuilder")) {
        Some("SQL Cache: build")
      } else if (msg.contains("ByteArrayOutputStream.grow")) {
        Some("Java bytes array limitation in ByteArrayOutputStream")
      } else if (msg.contains("unable to create new native thread")) {
        Some("unable to create new native thread")
      } else if (msg.contains("UnsafeSorterSpillReader")) {
        Some("UnsafeSorterSpillReader")
      } else if (msg.contains("JDBCRDD")) {
        Some("JDBC")
      } else if (msg.contains("collectAsArrow")) {
        Some("collectAsArrow")
      } else if (msg.contains("ObjectAggregationIterator")) {
        Some("ObjectAggregationIterator")
      } else if (msg.contains("bufferMatchingRows")) {
        Some("bufferMatchingRows")
      } else if (msg.contains("Requested array size exceeds VM limit")) {
        Some("Requested array size exceeds VM limit")
      } else if (msg.contains("OnHeapColumnVector")) {
        Some("OnHeapColumnVector")
      } else if (msg.contains("ParquetDictionary.decodeToBinary")) {
        Some("ParquetDictionary.decodeToBinary")
      } else if (msg.contains("JacksonParser")) {
        Some("JacksonParser")
      } else if (msg.contains("ExternalAppendOnlyMap.insertAll")) {
        Some("ExternalAppendOnlyMap.insertAll")
      } else if (msg.contains("net.snowflake.spark")) {
        Some("Snowflake Connector")
      } else if (msg.contains("UnsafeExternalRowSorter.sort")) {
        Some("UnsafeExternalRowSorter.sort")
      } else if (msg.contains("GC overhead limit exceeded")) {
        Some("GC overhead limit exceeded")
      } else if (msg.contains("Java heap space")) {
        // Reached only when no call-site marker matched. A plain heap exhaustion therefore gets
        // this generic label.
        Some("Java heap space")
      } else {
        // Every message that passes the stage-failure and OutOfMemoryError check gets some label,
        // so this branch never returns None.
        Some("Miscellaneous java.lang.OutOfMemoryError")
      }
    } else if (stageFailure.get.contains("Job aborted due to stage failure")
        && stageFailure.get.contains("org.apache.spark.memory.SparkOutOfMemoryError")) {
      // Reached only when the message lacks "java.lang.OutOfMemoryError" but names the Spark
      // memory error class.
      val msg = stageFailure.get
      // org.apache.spark.memory.SparkOutOfMemoryError
      if (msg.contains("InMemoryLogReplay")) {
        Some("InMemoryLogReplay")
      } else if (msg.contains("Photon ran out of memory")) {
        Some("Photon OOM")
      } else if (msg.contains("error while calling spill") && msg.contains(
          "No space left on device"
        )) {
        // Both substrings must be present, so a spill error caused by something other than a full
        // disk falls through to the later sorter checks.
        Some("Disk full when spilling")
      } else if (msg.contains("UnsafeExternalSorter.spill")) {
        Some("Unable to allocate during UnsafeExternalSorter spill")
      } else if (msg.contains("UnsafeInMemorySorter")) {
        Some("Unable to allocate during UnsafeInMemorySorter")
      } else if (msg.contains("UnsafeExternalSorter.growPointerArrayIfNecessary")) {
        Some("Unable to allocate during UnsafeExternalSorter growPointerArrayIfNecessary")
      } else if (msg.contains("UnsafeExternalSorter.acquireNewPageIfNecessary")) {
        Some("Unable to allocate during UnsafeExternalSorter acquireNewPageIfNecessary")
      } else if (msg.contains("memory for aggregation")) {
        Some("SparkOutOfMemoryError (aggregation)")
      } else if (msg.contains("Unable to acquire")) {
        Some("SparkOutOfMemoryError (unable to acquire)")
      } else {
        // Catch-all label for SparkOutOfMemoryError messages that match none of the markers above.
        Some("Miscellaneous org.apache.spark.memory.SparkOutOfMemoryError")
      }
    } else {
      // The stage failure is not a job-abort out-of-memory case, so no category is given.
      None
    }
  }

  /**
   * Extracts the memory breakdown that follows the "Photon ran out of memory" header in the first
   * stage failure. Like the other failure helpers, it returns None unless both a query failure and
   * a stage failure exist.
   */
  def buildPhotonError(
      queryFailure: Option[String],
      stageFailures: Seq[String]): Option[String] = {
    val stageFailure = stageFailures.headOption
    if (queryFailure.isEmpty || stageFailure.isEmpty) {
      None
    } else if (stageFailure.get.contains("Photon ran out of memory")) {
      // scalastyle:off line.size.limit
      // pattern matching for errors like below
      // Photon ran out of memory while executing this query.
      // Photon failed to reserve 10.0 MiB for hash table bucket array, in GroupingAggNode(id=5148). Memory usage:
      // total: 1924.0 MiB, grant: 1696.0 MiB, local (all threads executing on operator): [GroupingAggNode(id=5148): used: 1.9 MiB]
      // scalastyle:on line.size.limit
      val photonOutOfMemoryPattern =
        "(?<=Photon ran out of memory while executing this query.)([\\S\\s]*?)\\n\\n[ \\t]*(?=at)".r
      // The lookbehind keeps the header out of the match. The lazy group then runs to the first
      // blank line followed by optional indentation and the start of the stack trace. The returned
      // text includes that blank line and indentation, but not the "at". If the message has the
      // header but no such stack trace, the result is None.
      val photonError = photonOutOfMemoryPattern.findFirstIn(stageFailure.get)
      photonError
    } else {
      None
    }
  }

  /**
   * Returns a short exception class name from the first stage failure, but only for job-abort
   * messages. If no dotted class name is found, it falls back to the literal
   * "ExecutorLostFailure".
   */
  def buildException(
      queryFailure: Option[String],
      stageFailures: Seq[String]): Option[String] = {
    val stageFailure = stageFailures.headOption
    if (queryFailure.isEmpty || stageFailure.isEmpty) {
      None
    } else if (stageFailure.get.contains("Job aborted due to stage failure")) {
      // java exception pattern
      val exceptionPattern = "[A-Za-z]+[A-Za-z0-9]+\\.(?:[A-Za-z0-9]+\\.)*([A-Z][A-Za-z0-9]+)".r
      // Finds the first dotted identifier whose last segment starts with an uppercase letter, and
      // keeps only that last segment. For example, "java.lang.OutOfMemoryError" gives
      // "OutOfMemoryError". Package segments are not required to be lowercase.
      var exception = exceptionPattern.findFirstMatchIn(stageFailure.get).map(_ group 1)
      if (exception.isEmpty) {
        // try matching string like below
        // Job aborted due to stage failure: ShuffleMapStage 1 (executeCollect at
        // AppendDataExecV1.scala:82) has failed the maximum allowable number of times: 4. Most
        // recent failure reason: ExecutorLostFailure (executor 156 exited caused by one of the
        // running tasks) Reason: Remote RPC client disassociated. ...
        val executorLostFailurePattern = "ExecutorLostFailure".r
        // Executor loss messages may name no class, so this yields "ExecutorLostFailure" when the
        // word appears. Otherwise the result stays None.
        exception = executorLostFailurePattern.findFirstIn(stageFailure.get)
      }
      exception
    } else {
      None
    }
  }

  /**
   * Builds the full query row. The plan tree goes into a pre-order operator buffer first. Stage
   * rows are built next, because they read each operator's stage ids. Query-level flags and the
   * shape hash are then derived from that same buffer.
   */
  def buildQuery(queryProfile: QueryProfile): QPLQueryRow = {
    val operators = mutable.ArrayBuffer.empty[QPLOperatorRow]
    // The root gets parent id -1 and no inherited stage ids. Starting with isAQEInitialPlan false
    // means expressions are collected for the executed plan.
    buildOperator(queryProfile, queryProfile.executedPlan, false, operators, -1, Seq.empty)
    // Must run after buildOperator has filled every slot, since buildStage scans the operator list
    // for stage membership.
    val stages = queryProfile.stageData.map { stageData =>
      buildStage(stageData, operators)
    }

    QPLQueryRow(
      id = queryProfile.id.toString,
      appId = queryProfile.appId,
      executionId = queryProfile.executionId.toInt,
      parentExecutionId = queryProfile.parentExecutionId.map(_.toInt),
      isSuccess = queryProfile.outcome == QueryProfilePB.Outcome.SUCCESS,
      isStreaming = queryProfile.isStreaming,
      isPhoton = operators.exists(_.isPhoton),
      isAQE = operators.exists(_.name == "AdaptiveSparkPlan"),
      entryPoint = getQueryEntryPoint(queryProfile),
      statementCategory = getStatementCategory(queryProfile.executedPlan),
      shapeHash = getShapeHash(operators.map(_.name)),
      querySignatures = queryProfile.querySignatures,
      timeSubmitted = new Timestamp(queryProfile.timeSubmittedUnixMs),
      timeCompleted = new Timestamp(queryProfile.timeCompletedUnixMs),
      runTimeMS = queryProfile.timeCompletedUnixMs - queryProfile.timeSubmittedUnixMs,
      jobGroupId = queryProfile.jobGroupId,
      totalExecutorRunTimeMs = queryProfile.queryMetrics.totalExecutorRunTimeMs.getOrElse(-1L),
      queryMetrics = Some(buildQueryMetrics(queryProfile.queryMetrics)),
      operators = operators,
      stages = stages,
      parsingTimeNs = queryProfile.queryMetrics.parsingTimeNs,
      analysisTimeNs = queryProfile.queryMetrics.analysisTimeNs,
      optimizationTimeNs = queryProfile.queryMetrics.optimizationTimeNs,
      physicalPlanningTimeNs = queryProfile.queryMetrics.physicalPlanningTimeNs,
      replanningTimeNs = queryProfile.queryMetrics.replanningTimeNs,
      failureReason = queryProfile.failure,
      streamContext = queryProfile.streamingContext.map { sc =>
        // Query and run ids are stored as strings so the row stays a flat set of plain values.
        StreamContext(sc.checkpointLocation, sc.queryId.toString, sc.runId.toString, sc.batchId)
      },
      physicalPlanChangeCount = queryProfile.executedPlan match {
        // Plan change counts come only from an adaptive root. Any other root records 0, even if
        // adaptive nodes exist deeper in the tree.
        case exec: UnknownAdaptiveSparkPlanExec => exec.physicalPlanChangeCount
        case _ => 0
      },
      logicalPlanChangeCount = queryProfile.executedPlan match {
        case exec: UnknownAdaptiveSparkPlanExec => exec.logicalPlanChangeCount
        case _ => 0
      },
      queryTags = queryProfile.queryTags.map(_.toString),
      sql = queryProfile.redactedSql
    )
  }

  /**
   * Appends one row per plan node to ops in pre-order and returns the row for sparkPlan. A node's
   * id is its index in ops, and every child records that index as its parent. When an adaptive
   * node's initial plan differs from its final plan, the initial subtree is also added under the
   * same adaptive node, flagged isAQEInitialPlan. Such nodes have no expression rows.
   */
  private def buildOperator(
      queryProfile: QueryProfile,
      sparkPlan: SparkPlan,
      isAQEInitialPlan: Boolean,
      ops: mutable.ArrayBuffer[QPLOperatorRow],
      parentId: Int,
      parentStageIds: Seq[Int]): QPLOperatorRow = {
    // Taking the id before recursing means a parent always gets a smaller index than its
    // descendants. For a root with one child and one grandchild, the ids are 0, 1 and 2.
    val id = ops.length
    ops.append(null) // placeholder, to ensure pre-order
    // Computed before the children so that an untagged child can inherit these ids.
    val stageIds = getStageIds(sparkPlan, parentStageIds)
    // Children are built first because this node's rowsOut and child name fields read their
    // finished rows.
    val children = sparkPlan.children.map { child =>
      buildOperator(queryProfile, child, isAQEInitialPlan, ops, id, stageIds)
    }
    sparkPlan match {
      // fastEquals compares the trees, so the initial plan is added only when adaptive execution
      // actually changed the plan.
      case a: UnknownAdaptiveSparkPlanExec
          if !a.initialPlan.fastEquals(a.finalPlan) =>
        // The initial subtree gets Nil as inherited stage ids, so its untagged nodes carry no
        // stages. Its nodes are appended after this node's final-plan children.
        buildOperator(queryProfile, a.initialPlan, true, ops, id, Nil)
      case _ =>
    }
    val expressions = mutable.ArrayBuffer.empty[QPLExpressionRow]
    // Initial-plan operators are kept for shape only, and their expressions are skipped.
    if (!isAQEInitialPlan) {
      sparkPlan.expressions.foreach { expression =>
        buildExpression(expression, expressions, -1)
      }
    }
    // Strips the " (min, med, max)" suffix and an optional " total" before it. Both plain and
    // distribution metrics then share a name. For example, "spill size total (min, med, max)"
    // becomes "spill size". If two keys reduce to the same name, the later entry wins.
    val metrics = queryProfile.metrics(sparkPlan).map {
      case (key, value) =>
        (key.replaceAll("( total)? \\(min, med, max\\)$", ""), value.aggregateValue)
    }
    val stats = queryProfile.stats(sparkPlan)
    // Only shuffle-like exchanges have a shuffle origin, and every other node leaves the field
    // empty.
    val shuffleOriginOpt = sparkPlan match {
      case s: ShuffleExchangeLike => Some(s.shuffleOrigin.toString)
      case _ => None
    }
    // Overwrites the null placeholder at the reserved index. When a metric for output rows is
    // missing, rowsOut falls back to the sum of the children's values, so a leaf without that
    // metric reports 0.
    ops(id) = QPLOperatorRow(
      id = id,
      sparkPlanId = sparkPlan.id,
      parentId = parentId,
      name = getOperatorName(sparkPlan),
      fullName = sparkPlan.nodeName,
      isPhoton = isPhotonOperator(sparkPlan),
      isLeaf = sparkPlan.children.isEmpty,
      isAQEInitialPlan = isAQEInitialPlan,
      rowsOut = getRowsOut(queryProfile, sparkPlan).getOrElse(children.map(_.rowsOut).sum),
      childRowsOut1 = children.lift(0).map(_.rowsOut),
      childRowsOut2 = children.lift(1).map(_.rowsOut),
      childName1 = children.lift(0).map(_.name),
      childName2 = children.lift(1).map(_.name),
      stageIds = stageIds,
      metrics = metrics,
      shuffleOrigin = shuffleOriginOpt,
      scanInfo = buildScanOperator(sparkPlan, metrics, stats),
      aggregateInfo = buildAggregateOperator(sparkPlan, metrics),
      joinInfo = buildJoinOperator(sparkPlan, metrics),
      writeInfo = buildWriteOperator(sparkPlan),
      expressions = expressions)
    // The returned row lets the caller read this node's rowsOut and name.
    ops(id)
  }

  /**
   * Builds expression rows depth first, appending children before their parent, so exprs ends up
   * in post-order. The id comes from a tag already set on the expression, or else from a counter
   * in QueryProfile. Child rows point at this id as their parent.
   */
  private def buildExpression(
      expression: Expression,
      exprs: mutable.ArrayBuffer[QPLExpressionRow],
      parentId: Int): QPLExpressionRow = {
    val id = expression.getTagValue(QueryProfile.exprIdTag)
      .getOrElse(QueryProfile.getAndIncrementExprId())
    // Children are built first because the parent row lists their names and types.
    val children = expression.children.map { child =>
      buildExpression(child, exprs, id)
    }

    // Static invocations all share one node name, so the invoked function's name is used to tell
    // them apart.
    val name = expression match {
      case s: StaticInvoke => s.functionName
      case other => other.nodeName
    }

    // Records the first five children positionally. For a node with more children, those beyond
    // the fifth appear only in the full name and type lists. The two distinct lists remove
    // repeats, so three string children give a distinct type list of one entry.
    val expr = QPLExpressionRow(
      id,
      parentId,
      name,
      getExprTypeName(expression),
      getExprTypeName(expression, detailed = true),
      isUDF = isUDF(expression),
      numChildren = expression.children.size,
      children.map(_.name),
      children.map(_.returnType),
      children.map(_.name).distinct,
      children.map(_.returnType).distinct,
      children.lift(0).map(_.returnType),
      children.lift(0).map(_.name),
      children.lift(1).map(_.returnType),
      children.lift(1).map(_.name),
      children.lift(2).map(_.returnType),
      children.lift(2).map(_.name),
      children.lift(3).map(_.returnType),
      children.lift(3).map(_.name),
      children.lift(4).map(_.returnType),
      children.lift(4).map(_.name))
    // The row is added after its children, so every child appears in exprs before its parent.
    exprs.append(expr)
    expr
  }

  /**
   * Builds one stage row by copying the stage's task counts and metrics. It also marks the stage
   * as a scan stage when any operator row lists this stage id and has "Scan" in its normalized
   * name. Time fields are converted to Timestamps only when they are present.
   */
  private def buildStage(stageData: StageData, ops: Seq[QPLOperatorRow]): QPLStageRow = {
    // a scan stage is a stage that includes a scan operator
    val isScanStage = ops.exists(op =>
      op.stageIds.contains(stageData.stageId) && op.name.contains("Scan"))

    QPLStageRow(
      stageData.stageId,
      stageData.attemptId,
      stageData.status.toString,
      stageData.numTasks,
      stageData.numCompleteTasks,
      stageData.numFailedTasks,
      stageData.numKilledTasks,
      isScanStage,
      stageData.metrics.executorDeserializeTime,
      stageData.metrics.executorDeserializeCpuTime,
      stageData.metrics.executorRunTime,
      stageData.metrics.executorCpuTime,
      stageData.metrics.resultSize,
      stageData.metrics.jvmGcTime,
      stageData.metrics.resultSerializationTime,
      stageData.metrics.memoryBytesSpilled,
      stageData.metrics.diskBytesSpilled,
      stageData.metrics.peakExecutionMemory,
      stageData.metrics.inputMetrics.bytesRead,
      stageData.metrics.inputMetrics.recordsRead,
      stageData.metrics.outputMetrics.bytesWritten,
      stageData.metrics.outputMetrics.recordsWritten,
      stageData.metrics.shuffleReadMetrics.bytesRead,
      stageData.metrics.shuffleReadMetrics.recordsRead,
      stageData.metrics.shuffleWriteMetrics.bytesWritten,
      stageData.metrics.shuffleWriteMetrics.recordsWritten,
      stageData.submissionTime.map(d => new Timestamp(d.getTime)),
      stageData.firstTaskLaunchedTime.map(d => new Timestamp(d.getTime)),
      stageData.completionTime.map(d => new Timestamp(d.getTime)),
      stageData.failureReason)
  }

  /**
   * Describes write operators for three command shapes: inserts into a file relation, table
   * creation with a query, and data-source create-as-select. Any other node, including table
   * creation with no query, yields None.
   */
  private def buildWriteOperator(sparkPlan: SparkPlan): Option[QPLWriteOperatorRow] = {
    // A missing bucket spec becomes (-1, "", ""), so unbucketed writes still fill every field.
    def extractBucketSpec(bucketSpec: Option[BucketSpec]): (Int, String, String) = {
      bucketSpec
        .map(bucket => (
          bucket.numBuckets,
          bucket.bucketColumnNames.mkString(","),
          bucket.sortColumnNames.mkString(",")))
        .getOrElse((-1, "", ""))
    }

    // Drops the "FileFormat" text and lowercases the rest. For example, "ParquetFileFormat"
    // becomes "parquet".
    def normalizeDataSource(dataSource: String): String = {
      dataSource.replace("FileFormat", "").toLowerCase(Locale.ROOT)
    }

    sparkPlan match {
      // An unrecognized file format supplies its own name. Any other format falls back to its
      // class's simple name, which is then normalized.
      case d: DataWritingCommandExec if d.cmd.isInstanceOf[InsertIntoHadoopFsRelationCommand] =>
        val i = d.cmd.asInstanceOf[InsertIntoHadoopFsRelationCommand]
        val dataSource = i.fileFormat match {
          case u: UnknownFileFormat => u.name
          case other => other.getClass.getSimpleName
        }
        val (numBuckets, bucketColumnNames, sortColumnNames) = extractBucketSpec(i.bucketSpec)
        Some(
          QPLWriteOperatorRow(
            i.nodeName,
            i.catalogTable.map(_.identifier.unquotedString),
            Some(i.outputPath.toString),
            normalizeDataSource(dataSource),
            i.outputColumnNames.mkString(","),
            i.partitionColumns.map(_.name).mkString(","),
            numBuckets,
            bucketColumnNames,
            sortColumnNames
          )
        )
      // The table provider is read with get, so this branch expects the provider to be set. The
      // column and partition lists here are joined with ", ", while the insert branch joins with a
      // plain ",".
      case exe: ExecutedCommandExec if exe.cmd.isInstanceOf[CreateDeltaTableCommand] =>
        val c = exe.cmd.asInstanceOf[CreateDeltaTableCommand]
        // Only a creation that carries a query writes data, so a bare create produces no write
        // row.
        if (c.query.isDefined) {
          val (numBuckets, bucketColumnNames, sortColumnNames) = extractBucketSpec(c.table.bucketSpec)
          Some(
            QPLWriteOperatorRow(
              c.nodeName,
              Some(c.table.identifier.unquotedString),
              c.table.storage.locationUri.map(_.toString),
              normalizeDataSource(c.table.provider.get),
              c.table.schema.names.mkString(", "),
              c.table.partitionColumnNames.mkString(", "),
              numBuckets,
              bucketColumnNames,
              sortColumnNames
            )
          )
        } else {
          None
        }
      // Uses the command's own output column names rather than the table schema.
      case d: DataWritingCommandExec if d.cmd.isInstanceOf[CreateDataSourceTableAsSelectCommand] =>
        val c = d.cmd.asInstanceOf[CreateDataSourceTableAsSelectCommand]
        val (numBuckets, bucketColumnNames, sortColumnNames) = extractBucketSpec(c.table.bucketSpec)
        Some(
          QPLWriteOperatorRow(
            c.nodeName,
            Some(c.table.identifier.unquotedString),
            c.table.storage.locationUri.map(_.toString),
            normalizeDataSource(c.table.provider.get),
            c.outputColumnNames.mkString(", "),
            c.table.partitionColumnNames.mkString(", "),
            numBuckets,
            bucketColumnNames,
            sortColumnNames
          )
        )
      // All other nodes, including writes not matched above, report no write info.
      case _ => None
    }
  }

  /**
   * Assembles the scan row from the relation and the operator's metrics. Many fields accept either
   * of two metric names, and orElse takes the second only when the first is absent. A relation
   * with no file location leaves its size, index and partition schema fields empty.
   */
  private def buildScanOperatorRow(
      isPhotonScan: Boolean,
      isInfoSchemaScan: Boolean,
      tableIdentifier: Option[TableIdentifier],
      relation: UnknownBaseRelation,
      requiredSchema: StructType,
      metrics: Map[String, Long],
      stats: Option[Statistics]): Option[QPLScanOperatorRow] = {
    // An unknown size reported as Long.MaxValue is stored as -1, so it does not look like a real
    // byte count.
    val sizeInBytes = relation.location.map { s =>
      // Long.MaxValue is reported as -1
      if (s.sizeInBytes == Long.MaxValue) -1 else s.sizeInBytes
    }
    // Read once because the per-task thread average below also divides by this count.
    val numScanTasks = metrics.get("number of scan tasks").orElse(metrics.get("tasks total"))

    // If "scan time" is missing, scanTimeMs takes the same "cumulative time" value that also fills
    // cumulativeTimeNs. The per-task thread average uses Long division and treats zero tasks as 0.
    // For example, a total of 8000 over 4 tasks gives 8000 / 1000 / 4 = 2.
    Some(
      QPLScanOperatorRow(
        isPhotonScan = isPhotonScan,
        isInfoSchemaScan = isInfoSchemaScan,
        tableIdentifier = tableIdentifier,
        dataSourceName = relation.desc,
        fileIndexName = relation.location.map(_.toString),
        sizeInBytes = sizeInBytes,
        partitionSchema = relation.location.map(_.partitionSchema.catalogString),
        requiredSchema = requiredSchema.catalogString,
        numOutputRows = metrics.get("number of output rows"),
        filesystemTimeMsReadSampled = metrics.get("filesystem read time (sampled)"),
        filesystemBytesReadSampled = metrics.get("filesystem read data size (sampled)"),
        filesystemBytesRead = metrics.get("filesystem read data size"),
        numRowGroups = metrics.get("total number of parquet row groups")
          .orElse(metrics.get("row groups in files to read total")),
        numRowGroupsRead = metrics.get("number of parquet row groups read")
          .orElse(metrics.get("row groups read actual")),
        estRepeatedReadBytesLo = metrics.get("estimated repeated reads low size")
          .orElse(metrics.get("repeated reads estimated low size")),
        estRepeatedReadBytesHi = metrics.get("estimated repeated reads high size")
          .orElse(metrics.get("repeated reads estimated high size")),
        // scan time metrics is in millis
        scanTimeMs = metrics.get("scan time")
          .orElse(metrics.get("cumulative time")),
        numFiles = metrics.get("number of files read")
          .orElse(metrics.get("files read")),
        metadataTimeMs = metrics.get("metadata time")
          .orElse(metrics.get("driver time - list and filter partitions")),
        filesSizeInBytes = metrics.get("size of files read"),
        numPartitions = metrics.get("number of partitions read")
          .orElse(metrics.get("partitions read")),
        pruningTimeMs = metrics.get("dynamic partition pruning time")
          .orElse(metrics.get("driver time - dynamic partition pruning")),
        staticFilesNum = metrics.get("static number of files read")
          .orElse(metrics.get("files to read before dynamic pruning")),
        staticFilesSizeInBytes = metrics.get("static size of files read")
          .orElse(metrics.get("size of files to read before dynamic pruning")),
        averageTotalSplitSizePerHost = metrics.get("average total splits sizes distribution per node")
          .orElse(metrics.get("split size average distribution per node")),
        relativeSkewTotalSplitSizePerHost = metrics.get("relative skew in total splits sizes distribution")
          .orElse(metrics.get("split size relative skew")),
        filePathSortingTimeMs = metrics.get("file sorting by path time")
          .orElse(metrics.get("driver time - sorting files by path")),
        fileSizeSortingTimeMs = metrics.get("file sorting by size time")
          .orElse(metrics.get("driver time - sorting files by size")),
        fileInsertionOrderSortingTimeMs = metrics.get("file sorting by insertion order time")
          .orElse(metrics.get("driver time - sorting files by insertion order")),
        numFilesPruned = metrics.get("number of files pruned")
          .orElse(metrics.get("files pruned")),
        filesSizeBytesPruned = metrics.get("number of bytes pruned")
          .orElse(metrics.get("size of files pruned")),

        cacheLocalityMgrDiskUsageInBytes = metrics.get("cache locality manager disk usage"),
        cacheLocalityMgrTimeMs = metrics.get(
            "time spent in the cache locality manager in milliseconds")
          .orElse(metrics.get("driver time - cache locality manager")),

        cacheHitsBytes = metrics.get("cache hits size"),
        cacheHitsUncompressedBytes = metrics.get("cache hits size (uncompressed)"),
        cacheMissesBytes = metrics.get("cache misses size"),
        cacheMissesUncompressedBytes = metrics.get("cache misses size (uncompressed)"),
        cacheTrueMissesBytes = metrics.get("cache true misses size"),
        cacheTrueMissesUncompressedBytes = metrics.get("cache true misses size (uncompressed)"),
        cachePartialMissesBytes = metrics.get("cache partial misses size"),
        cachePartialMissesUncompressedBytes = metrics.get("cache partial misses size (uncompressed)"),
        cacheRescheduledMissesBytes = metrics.get("cache rescheduled misses size"),
        cacheRescheduledMissesUncompressedBytes = metrics.get(
          "cache rescheduled misses size (uncompressed)"),
        cacheWritesBytes = metrics.get("cache writes size"),
        cacheWritesUncompressedBytes = metrics.get("cache writes size (uncompressed)"),
        cacheWritesStoredCompressedBytes = metrics.get("cache writes stored compressed size"),
        cacheWritesStoredUncompressedBytes = metrics.get("cache writes stored uncompressed size"),

        numLocalScanTasks = metrics.get("number of local scan tasks"),
        numNonLocalScanTasks = metrics.get("number of non-local (rescheduled) scan tasks"),
        cacheAsyncFileStatusFetchWaitingTimeMs =
          metrics.get("cache async file status fetch waiting time").orElse(metrics.get(
            "executor time IO wait - file statuses")),
        numFilesSkipped = metrics.get("number of file splits skipped"),
        numFilesPassed = metrics.get("number of file splits read"),
        skippingTimeMs = metrics.get("skipping time (ms)"),
        numMissingFiles = metrics.get("number of missing files")
          .orElse(metrics.get("files missing")),
        numCorruptFiles = metrics.get("number of corrupt files")
          .orElse(metrics.get("files corrupt")),
        cloudStorageRequestSize = metrics.get("cloud storage request size"),
        cloudStorageResponseSize = metrics.get("cloud storage response size"),
        cloudStorageRequestCount = metrics.get("cloud storage request count"),
        cloudStorageRetryCount = metrics.get("cloud storage retry count"),
        cloudStorageRequestDuration = metrics.get("cloud storage request duration"),
        cloudStorageRetryDuration = metrics.get("cloud storage retry duration"),
        numOutputBatches = metrics.get("number of output batches"),
        cumulativeTimeNs = metrics.get("cumulative time"),
        exclusiveTimeNs = metrics.get("exclusive time"),

        bytesToReadBeforeFiltering = metrics.get("size of row groups before filtering"),
        bytesReadWithIO = metrics.get(
          "size of data read with io requests"),

        ioWaitTimeNs = metrics.get("executor time IO wait"),
        footerReadTimeNs = metrics.get("executor time IO wait - footers"),
        numRowGroupsSkippedWithStats = metrics.get("row groups skipped via stats filtering"),
        pageDecompressionTimeNs = metrics.get("executor time CPU - decompressing pages"),
        numSmallFilesFetched = metrics.get(
          "optimized small file fetches (single IO for full file)"),

        peakMemoryUsageBytes = metrics.get("peak memory usage"),
        numScanTasks = numScanTasks,
        ioWaitTimeOnAsyncReaderThreadMs = None,
        avgCloudFetchRequestSizeBytes = None,
        avgMaxReaderThreadsPerTask = metrics.get("peak reader threads utilized")
          .flatMap(totalThreads =>
            numScanTasks.map(n =>
              if (n == 0) 0 else math.round(totalThreads) / 1000 / n
            )
          ),

        footerCloudStoreReqs = metrics.get(
          "cloud storage requests to fetch parquet footer"),
        statistics = stats.map(new QPLStatistics(_))
      )
    )
  }

  /**
   * Only file-relation scans and matched information-schema local scans get scan rows. Every other
   * node yields None.
   */
  private def buildScanOperator(
      sparkPlan: SparkPlan,
      metrics: Map[String, Long],
      stats: Option[Statistics]): Option[QPLScanOperatorRow] = {
    sparkPlan match {
      case s: UnknownDataSourceScanExec =>
        buildScanOperatorRow(
          false,
          false,
          s.tableIdentifier,
          s.relation,
          s.requiredSchema,
          metrics,
          stats
        )
      case ps: PhotonUnknownDataSourceScanExec =>
        buildScanOperatorRow(
          true,
          false,
          ps.tableIdentifier,
          ps.relation,
          ps.requiredSchema,
          metrics,
          stats)
      // A local table scan counts as a scan only when its columns match an information-schema
      // table.
      case l: LocalTableScanExec =>
        val infoSchemaTableNameOpt = getScannedInfoSchemaTable(l)
        infoSchemaTableNameOpt.flatMap { infoSchemaTableName =>
          // The empty relation has no location, and the metric map is empty. The row therefore
          // carries only the matched table name, the schema and the statistics, and every metric
          // field is None.
          buildScanOperatorRow(
            false,
            true,
            Some(TableIdentifier(infoSchemaTableName)),
            new UnknownBaseRelation("", "", None, StructType(Nil)),
            l.schema,
            Map.empty,
            stats)
        }
      case _ =>
        None
    }
  }

  /**
   * Describes grouping and aggregate expressions for hash or sort aggregates. Any other node
   * returns None early.
   */
  private def buildAggregateOperator(
      sparkPlan: SparkPlan,
      metrics: Map[String, Long]): Option[QPLAggregateOperatorRow] = {
    // PhotonAgg is matched before BaseAggregateExec, so if a node were both, the PhotonAgg case
    // would supply the expressions.
    val (aggExprs, groupingExprs) = sparkPlan match {
      case p: PhotonAgg =>
        (p.aggregateExpressions, p.groupingExpressions)
      case a: BaseAggregateExec =>
        (a.aggregateExpressions, a.groupingExpressions)
      // The early return skips all later work for non-aggregate operators.
      case _ => return None
    }
    val aggExprNames = aggExprs.map(toExprName)
    val aggExprTypeNames = aggExprs.map(getExprTypeName(_))
    val groupingExprTypeNames = groupingExprs.map(getExprTypeName(_))
    val dataTypes = (aggExprs ++ groupingExprs).map(_.dataType)
    // Nodes whose name starts with "Photon" report build time in buildTimeNs and prefer "time in
    // build total". Other nodes report "time in aggregation build" in aggTimeMs instead. Exactly
    // one of the two fields can be set.
    val (photonBuildTime, baseBuildTime) = if (sparkPlan.nodeName.startsWith("Photon")) {
      (metrics.get("time in build total").orElse(metrics.get("time in aggregation build")), None)
    } else {
      (None, metrics.get("time in aggregation build"))
    }
    // The type counts equal the expression counts because each list maps one name per expression.
    // Only the distinct lists collapse repeats.
    Some(
      QPLAggregateOperatorRow(
        name = getOperatorName(sparkPlan),
        numGroupingExprs = groupingExprs.size,
        numAggregateExprs = aggExprs.size,
        numGroupingExprTypes = groupingExprTypeNames.size,
        numAggregateExprTypes = aggExprTypeNames.size,
        distinctGroupingExprTypes = groupingExprTypeNames.distinct,
        distinctAggregateExprTypes = aggExprTypeNames.distinct,
        distinctAggregateExprNames = aggExprNames.distinct,
        groupingExprType1 = groupingExprTypeNames.lift(0),
        groupingExprType2 = groupingExprTypeNames.lift(1),
        groupingExprType3 = groupingExprTypeNames.lift(2),
        aggregateExprTypes1 = aggExprTypeNames.lift(0),
        aggregateExprTypes2 = aggExprTypeNames.lift(1),
        aggregateExprTypes3 = aggExprTypeNames.lift(2),
        aggregateExprName1 = aggExprNames.lift(0),
        aggregateExprName2 = aggExprNames.lift(1),
        aggregateExprName3 = aggExprNames.lift(2),
        numOutputRows = metrics.get("number of output rows"),
        peakMemoryInBytes = metrics.get("peak memory").orElse(metrics.get("peak memory usage")),
        numPassthroughRows = metrics.get("passthrough output rows"),
        spillSizeInBytes = metrics.get("spill size"),
        aggTimeMs = baseBuildTime,
        avgHashProbes = metrics.get("avg hash probe bucket list iters"),
        numOutputBatches = metrics.get("number of output batches"),
        produceTimeNs = metrics.get("time in produce").orElse(metrics.get(
          "time in aggregation produce")),
        buildTimeNs = photonBuildTime,
        numHashLookups = metrics.get("num hash lookups"),
        avgHashProbesPerRow = metrics.get("avg hash probes per row"),
        avgHashProbeStepsPerBatch = metrics.get("avg hash probe steps per batch"),
        numAggregatedBatchesDense = metrics.get("num batches aggregated in dense mode"),
        numAggregatedBatchesSparse = metrics.get("num batches aggregated in sparse mode"),
        numBytesSpilled = metrics.get("num bytes spilled to disk due to memory pressure"),
        numUncompressedBytesSpilled = metrics.get("num uncompressed bytes spilled"),
        numRowsSpilled = metrics.get("num rows spilled to disk due to memory pressure"),
        spillEvents = metrics.get("num spills to disk due to memory pressure"),
        maxSpillRecursionDepth = metrics.get("max spill recursion depth"),
        numSpillPartitionsCreated = metrics.get("num spill partitions created"),
        rowSize = getRowSize(dataTypes)
      )
    )
  }

  /**
   * Describes the join operators listed in the match below. Each is reduced to its condition,
   * build side, join type and a short kind code, and all other nodes return None.
   */
  private def buildJoinOperator(
      sparkPlan: SparkPlan,
      metrics: Map[String, Long]): Option[QPLJoinOperatorRow] = {
    // Wraps PredicateHelper so its splitting of a condition on top-level ANDs can be called from
    // here.
    object Splitter extends PredicateHelper {
      override def splitConjunctivePredicates(condition: Expression): Seq[Expression] =
        super.splitConjunctivePredicates(condition)
    }

    val join = sparkPlan match {
      case b: BroadcastNestedLoopJoinExec =>
        Some((b.condition, b.buildSide.toString, b.joinType, "BNL"))
      case b: BroadcastHashJoinExec =>
        Some((b.condition, b.buildSide.toString, b.joinType, "BHJ"))
      case s: ShuffledHashJoinExec =>
        Some((s.condition, s.buildSide.toString, s.joinType, "SHJ"))
      // A sort-merge join has no build side field, so "BuildRight" is recorded for it. This also
      // makes it eligible for conjunct counting below.
      case sm: SortMergeJoinExec =>
        // SMJ has no build side; report it as BuildRight
        Some((sm.condition, "BuildRight", sm.joinType, "SMJ"))
      case b: PhotonBroadcastHashJoinExec =>
        Some((b.condition, b.buildSide.toString, b.joinType, "PhotonBHJ"))
      case b: PhotonBroadcastNestedLoopJoinExec =>
        Some((b.condition, b.buildSide.toString, b.joinType, "PhotonBNL"))
      case b: PhotonShuffledHashJoinExec =>
        Some((b.condition, b.buildSide.toString, b.joinType, "PhotonSHJ"))
      case _ => None
    }

    join.map {
      case (condition, buildSide, joinType, joinKind) =>
        val hasCondition = condition.isDefined
        // Conjuncts are counted only for left anti joins built on the right that have a condition,
        // and all other joins get -1. For example, a = b AND c > 1 counts as 2.
        val numConditions = if (buildSide == "BuildRight" &&
          joinType == LeftAnti &&
          condition.isDefined) {
          Splitter.splitConjunctivePredicates(condition.get).size
        } else {
          -1
        }
        // Existence joins, and natural or using joins that wrap one, get fixed labels. Every other
        // type uses its SQL text.
        val joinTypeStr = joinType match {
          case _: ExistenceJoin =>
            "EXISTENCE JOIN"
          case n: NaturalJoin if n.tpe.isInstanceOf[ExistenceJoin] =>
            "NATURAL EXISTENCE JOIN"
          case u: UsingJoin if u.tpe.isInstanceOf[ExistenceJoin] =>
            "USING EXISTENCE JOIN"
          case _ =>
            joinType.sql
        }

        // Photon's hash build metric is taken as it is. The non-Photon metric is converted from
        // milliseconds to nanoseconds, so 5 becomes 5000000.
        val buildTimeNs = if (sparkPlan.nodeName.startsWith("Photon")) {
          metrics.get("time in hash build")
        } else {
          // convert buildTime from millis to nanos
          metrics.get("time to build hash map").map(t => TimeUnit.MILLISECONDS.toNanos(t))
        }
        // Every metric stays None when the operator did not report it, since each comes straight
        // from the map.
        QPLJoinOperatorRow(
          hasCondition = hasCondition,
          numConjuncts = numConditions,
          joinKind = joinKind,
          joinType = joinTypeStr,
          buildSide = buildSide,
          numOutputRows = metrics.get("number of output rows"),
          readTimeMs = metrics.get("time to read broadcast"),
          buildDataSizeInBytes = metrics.get("data size of build side"),
          numOutputBatches = metrics.get("number of output batches"),
          cumulativeTimeNs = metrics.get("cumulative time"),
          buildTimeNs = buildTimeNs,
          lockWaitTimeNs = metrics.get("lock wait time"),
          hashedRelationSizeInBytes = metrics.get("hashed relation size"),
          peakMemoryUsageInBytes = metrics.get("peak memory usage"),
          numHashLookups = metrics.get("num hash lookups"),
          avgHashProbesPerRow = metrics.get("avg hash probes per row"),
          avgHashProbeStepsPerBatch = metrics.get("avg hash probe steps per batch"),
          numProbeRowsSuspended = metrics.get("num probe rows suspended"),
          spillEvents = metrics.get("num spills to disk due to memory pressure"),
          numBytesSpilledFromLeft = metrics.get("num bytes spilled from left side"),
          numBytesSpilledFromRight = metrics.get("num bytes spilled from right side"),
          numUncompressedBytesSpilledFromLeft = metrics.get(
            "num uncompressed bytes spilled from left side"),
          numUncompressedBytesSpilledFromRight =
            metrics.get("num uncompressed bytes spilled from right side"),
          numRowsSpilledFromLeft = metrics.get("num rows spilled from left side"),
          numRowsSpilledFromRight = metrics.get("num rows spilled from right side"),
          maxSpillRecursionDepth = metrics.get("max spill recursion depth"),
          numSpillPartitionsCreated = metrics.get("num spill partitions created"),
          numSpillPartitionsWithRoleReversal = metrics.get("num spill partitions with role reversal"),
          numHashBailouts = metrics.get("num hash bailouts"),
          bufferedRelationSizeInBytes = metrics.get("buffered relation size"))
    }
  }

  /**
   * Copies the profile's optimizer rule stats, feature ids and keyed metrics into row form. Lists
   * of metrics become maps keyed by metric name.
   */
  def buildQueryMetrics(queryMetrics: QueryProfile.QueryMetrics): QPLQueryMetricsRow = {
    QPLQueryMetricsRow(
      ruleStats = queryMetrics.ruleStats.map { ruleStats =>
        QPLRuleStats(
          ruleStats.ruleId,
          ruleStats.totalTimeNs,
          ruleStats.numInvocations,
          ruleStats.numEffectiveInvocations)
      },
      effectiveFeatures = queryMetrics.effectiveFeatures.map(_.featureId),
      couldBeEffectiveFeatures = queryMetrics.couldBeEffectiveFeatures.map(_.featureId),
      numericMetrics = queryMetrics.numericMetrics.map { numericMetrics =>
        // If two numeric metrics share a key, toMap keeps the last one. The string metrics below
        // follow the same rule.
        numericMetrics.key -> QPLNumericMetric(numericMetrics.count, numericMetrics.sum)
      }.toMap,
      stringMetrics = queryMetrics.stringMetrics.map { stringMetrics =>
        stringMetrics.key -> QPLStringMetric(
          stringMetrics.count,
          stringMetrics.values.map { value =>
            QPLStringMetricValue(value.value, value.count)
          })
      }.toMap
    )
  }

  /**
   * Classifies the root plan by trying the tests in this order, and the first that passes decides
   * the category. A plan that passes none of them is "QUERY".
   */
  def getStatementCategory(sparkPlan: SparkPlan): String = {
    if (isDeltaDataSkippingV2Scan(sparkPlan)) {
      "DELTA_METADATA_SCAN_DSV2"
    } else if (isDeltaSchemaScan(sparkPlan)) {
      "DELTA_METADATA_SCAN_SCHEMA"
    } else if (isDeltaMetadataScan(sparkPlan)) {
      "DELTA_METADATA_SCAN"
    } else if (isLocalTableScan(sparkPlan)) {
      "LOCAL_TABLE_SCAN"
    } else if (isCommand(sparkPlan)) {
      "COMMAND"
    } else {
      "QUERY"
    }
  }

  /**
   * Chooses an entry point by precedence. The two execution environments are checked first, then
   * the job and notebook markers in the command context, and "UNKNOWN" if none apply.
   */
  private def getQueryEntryPoint(queryProfile: QueryProfile): String = {
    if (queryProfile.executionEnv.contains(QueryProfilePB.ExecutionEnv.THRIFT_SERVER)) {
      return "THRIFT_SERVER"
    }
    if (queryProfile.executionEnv.contains(QueryProfilePB.ExecutionEnv.SPARK_CONNECT)) {
      return "SPARK_CONNECT"
    }
    // A context with both markers is labeled as a job, because this check runs first.
    if (queryProfile.commandContext.contains("jobId")) {
      return "DATABRICKS_JOB"
    }
    if (queryProfile.commandContext.contains("notebookId")) {
      return "DATABRICKS_NOTEBOOK"
    }
    "UNKNOWN"
  }

  /**
   * True when the root's output has, for each of the five required names, at least one column
   * starting with it. Because only prefixes are compared, a column "sizeInBytes" satisfies "size".
   */
  private def isDeltaDataSkippingV2Scan(sparkPlan: SparkPlan): Boolean = {
    val arr = sparkPlan.output.map(_.name)
    val cols = Set("path", "size", "modificationTime", "tags", "version")
    cols.forall(requiredCol => arr.exists(c => c.startsWith(requiredCol)))
  }

  /**
   * Same prefix test as above, but for the schema-related column set on the root's output.
   */
  private def isDeltaSchemaScan(sparkPlan: SparkPlan): Boolean = {
    val arr = sparkPlan.output.map(_.name).toSet
    val cols = Set("metaData", "protocol", "version")
    cols.forall(requiredCol => arr.exists(c => c.startsWith(requiredCol)))
  }

  /**
   * Looks at the plan's leaves. A single leaf must look like a log scan or a file-list scan. Two
   * leaves need one in-memory scan with only a partitionValues column, plus one log or file-list
   * scan. Zero leaves, or three or more, return false.
   */
  def isDeltaMetadataScan(sparkPlan: SparkPlan): Boolean = {
    val isDeltaLogScan = (exec: SparkPlan) => {
      val arr = exec.output.map(_.name)
      val cols = Set("add", "remove", "txn", "protocol")
      cols.forall(requiredCol => arr.exists(c => c.startsWith(requiredCol)))
    }
    val isDeltaFilesScan = (exec: SparkPlan) => {
      val arr = exec.output.map(_.name)
      val cols = Set("path", "partitionValues", "stats")
      cols.forall(requiredCol => arr.exists(c => c.startsWith(requiredCol)))
    }
    // Requires exactly one output column, and that column must be named partitionValues.
    val isInMemoryPartitionScan = (exec: SparkPlan) => {
      exec.nodeName == "InMemoryTableScan" &&
        exec.output.length == 1 &&
        exec.output.map(_.name).forall(_ == "partitionValues")
    }

    // collect walks the whole tree, so leaves deep under joins or unions are counted as well.
    val leaves = sparkPlan.collect { case p if p.children.isEmpty => p }
    if (leaves.length == 1) {
      leaves.forall(l => isDeltaLogScan(l) || isDeltaFilesScan(l))
    } else if (leaves.length == 2) {
      // Both leaves could satisfy the second test. The first test, however, needs an actual
      // in-memory scan among them.
      leaves.exists(isInMemoryPartitionScan) &&
        leaves.exists(l => isDeltaLogScan(l) || isDeltaFilesScan(l))
    } else {
      false
    }
  }
  /**
   * True when the root is a local table scan, or a collect limit whose child is one. A known
   * collect limit checks its single child, while an unrecognized plan named "CollectLimit" checks
   * all of its children.
   */
  private def isLocalTableScan(sparkPlan: SparkPlan): Boolean = {
    val operatorName = getOperatorName(sparkPlan)
    if (operatorName == "LocalTableScan") {
      return true
    }

    sparkPlan match {
      // Only the direct child is inspected, so a local scan nested deeper does not count.
      case collectLimit: CollectLimitExec =>
        val innerOpName = getOperatorName(collectLimit.child)
        if (innerOpName == "LocalTableScan") {
          return true
        }
      // Profile-decoded plans may not be the real CollectLimitExec, so the node name is matched
      // instead.
      case unknownSparkPlan: UnknownSparkPlan =>
        if (unknownSparkPlan.nodeName == "CollectLimit" &&
          unknownSparkPlan.children.exists(c => getOperatorName(c) == "LocalTableScan")) {
          return true
        }
      case _ =>
        false
    }
    false
  }

  /**
   * A node is a command when its name has the V1 "Execute " prefix. It is also a command when its
   * name resolves to a V2 command class.
   */
  private def isCommand(sparkPlan: SparkPlan): Boolean = {
    def isV1Command(nodeName: String): Boolean = {
      nodeName.startsWith("Execute ")
    }

    // V2 commands.
    def isV2Command(nodeName: String): Boolean = {
      // The class found by name must be assignable to this type to count as a V2 command.
      val v2CommandExec = classOf[V2CommandExec]

      // Memoize the result per node name to avoid repeated class lookups; ConcurrentHashMap
      // keeps it thread safe.
      try {
        // Caches the lookup result per node name, including false results. computeIfAbsent stores
        // nothing when the function throws, so a failed lookup is retried on the next call.
        _isV2CommandMemo.computeIfAbsent(nodeName, (nodeName: String) => {
          // Tries the name with an "Exec" suffix first, then the bare name, both in the V2 data
          // source package. If neither class loads, the node is not a V2 command.
          val maybeClass: Option[Class[_]] = try {
            Some(Utils.classForName(s"org.apache.spark.sql.execution.datasources.v2.${nodeName}Exec"))
          } catch {
            case _: ClassNotFoundException => try {
              Some(Utils.classForName(s"org.apache.spark.sql.execution.datasources.v2.${nodeName}"))
            } catch {
              case _: ClassNotFoundException => None
            }
          }
          maybeClass.exists(v2CommandExec.isAssignableFrom(_))
        })
      } catch {
        // Be defensive against any exception
        case e: Exception =>
          // Any Exception from the lookup or the cache makes the node a non-command.
          false
      }
    }

    isV1Command(sparkPlan.nodeName) || isV2Command(sparkPlan.nodeName)
  }

  /** Get a normalized name for the operator */
  private def getOperatorName(sparkPlan: SparkPlan): String = sparkPlan match {
    // Guarded cases come before the general unrecognized-plan case, so these two scan prefixes map
    // to fixed names.
    case p: UnknownSparkPlan if p.nodeName.startsWith("Scan In-memory table") =>
      "InMemoryTableScan"
    case p: UnknownSparkPlan if p.nodeName.startsWith("Scan hive") =>
      "HiveTableScan"
    // For other unrecognized nodes, the name is kept with the V1 "Execute " prefix removed.
    case p: UnknownSparkPlan =>
      p.nodeName.replaceAll("^Execute ", "")
    case _: UnknownDataSourceScanExec =>
      "DataSourceScan"
    case _: UnknownAdaptiveSparkPlanExec =>
      "AdaptiveSparkPlan"
    // Command nodes are named by the command they run rather than by the wrapper node.
    case c: ExecutedCommandExec =>
      c.cmd.nodeName
    case c: DataWritingCommandExec =>
      c.cmd.nodeName
    // Known classes use their simple class name without a trailing "Exec". For example,
    // SortMergeJoinExec becomes "SortMergeJoin".
    case other => other.getClass.getSimpleName.replaceAll("Exec$", "")
  }

  /**
   * Uses the stage set tagged on the node when one exists. Untagged exchange, command, subquery,
   * collect-limit, adaptive and local-scan nodes get no stages. Other untagged nodes inherit the
   * ids passed down from the parent, so an untagged node under one of these boundary nodes also
   * ends up with none.
   */
  private def getStageIds(sparkPlan: SparkPlan, parentStageIds: Seq[Int]): Seq[Int] = {
    sparkPlan
      .getTagValue(SparkPlan.TREE_NODE_TAG_STAGES)
      .map(_.toSeq)
      .getOrElse {
        sparkPlan match {
          case _: CollectLimitExec | _: SubqueryExec => Nil
          case _: AdaptiveSparkPlanExec | _: ShuffleExchangeExec => Nil
          case _: ExecutedCommandExec | _: LocalTableScanExec => Nil
          case _ => parentStageIds
        }
      }
  }

  /**
   * Reads the aggregated output-row metric. The result is None when the operator never reported
   * one, and buildOperator then sums its children instead.
   */
  private def getRowsOut(queryProfile: QueryProfile, sparkPlan: SparkPlan): Option[Long] = {
    queryProfile
      .metricByName(sparkPlan, "number of output rows")
      .map(_.aggregateValue)
  }

  /**
   * A node named exactly "Photon" is excluded, while any longer name with that prefix counts.
   */
  private def isPhotonOperator(sparkPlan: SparkPlan): Boolean = {
    sparkPlan.nodeName.startsWith("Photon") && sparkPlan.nodeName != "Photon"
  }

  /**
   * Seq hashCode depends on both the names and their pre-order sequence. Equal shapes hash
   * equally, but two different shapes can also collide.
   */
  private def getShapeHash(operatorNames: Seq[String]): Int = {
    operatorNames.hashCode()
  }

  /** Get the simple type name for the dataType */
  private def toTypeName(dataType: DataType): String = {
    // Collapses every precision and scale, so "decimal(10,2)" becomes "decimal".
    val name = dataType.typeName
    if (name.contains("decimal")) {
      "decimal"
    } else {
      name
    }
  }

  /** Get the detailed type name for the dataType; struct field names are left out */
  private def toDetailedTypeName(dataType: DataType): String = {
    // Recurses into structs and keeps only their field types, so struct<a:int,b:string> becomes
    // "struct<int,string>". Any other type, including arrays and maps, uses simpleString
    // unchanged.
    dataType match {
      case s: StructType =>
        val fieldTypes = s.fields.map { field => toDetailedTypeName(field.dataType) }
        s"struct<${fieldTypes.mkString(",")}>"
      case other =>
        other.simpleString
    }
  }

  /**
   * Reading dataType can throw, for example on an expression that is not resolved. Any Throwable
   * is reported as "INVALID" instead of failing the whole profile.
   */
  private def getExprTypeName(expression: Expression, detailed: Boolean = false): String = {
    try {
      if (detailed) {
        toDetailedTypeName(expression.dataType)
      } else {
        toTypeName(expression.dataType)
      }
    } catch {
      case _: Throwable => "INVALID"
    }
  }

  /**
   * Matches the node name exactly against a fixed set of user-defined function node names.
   * Subclasses with other node names do not match.
   */
  private def isUDF(expression: Expression): Boolean = {
    Set(
      "ScalaUDF",
      "ScalaUDAF",
      "ScalaAggregator",
      "SpecializedScalaUDF",
      "PythonUDF",
      "HiveSimpleUDF",
      "HiveGenericUDF",
      "HiveGenericUDTF",
      "HiveUDAFFunction",
      "ExternalUDFExpression")
      .contains(expression.nodeName)
  }

  /** Given a data type, estimate its size in bytes */
  private def typeSize(dataType: DataType): Int = {
    // Rough fixed widths. Strings are counted as 16 bytes, every decimal as 8 regardless of
    // precision, and any type not listed, including nested ones, as 1.
    dataType match {
      case _: ByteType => 1
      case _: ShortType => 2
      case _: IntegerType => 4
      case _: LongType => 8
      case _: FloatType => 4
      case _: DoubleType => 8
      case _: DecimalType => 8
      case _: BooleanType => 1
      case _: DateType => 4
      case _: TimestampType => 8
      case _: StringType => 16
      case _ => 1
    }
  }

  /**
   * Sums the estimated field sizes, then adds one byte per started group of eight fields. For
   * example, int, long and string give 4 + 8 + 16 = 28 plus ceil(3 / 8) = 1, for a total of 29.
   * Nine fields would add 2.
   */
  private def getRowSize(dataTypes: Seq[DataType]): Int = {
    val sizes = dataTypes.map(typeSize)
    sizes.sum + math.ceil(sizes.size / 8.0).toInt
  }

  /**
   * Returns the aggregate function's pretty name. A count with a single literal argument, such as
   * count(1), is named "count_star" so it is kept apart from counting a column.
   */
  private def toExprName(e: AggregateExpression): String = {
    val name = e.aggregateFunction.prettyName
    if (name == "count" && e.aggregateFunction.children.size == 1 &&
        e.aggregateFunction.children.head.isInstanceOf[Literal]) {
      "count_star"
    } else {
      name
    }
  }

  /**
   * Keeps the raw profile blob together with the cluster and build metadata for each query id,
   * without any of the parsed columns.
   */
  def toProtos(parsedQueryProfile: DataFrame): DataFrame = {
    parsedQueryProfile.select(
      col("id"),
      col("timeSubmitted"),
      col("timeCompleted"),
      col("workspaceId"),
      col("date"),
      col("clusterId"),
      col("clusterNodeType"),
      col("universeCommit"),
      col("dbrCommit"),
      col("sparkVersion"),
      col("protoBase64"),
      col("organization"),
      col("sparkImageLabel"))
  }

  /**
   * Projects one row per query with its parsed flags, timings and metrics, next to usage metadata
   * such as workspace, cluster and build ids.
   */
  def toQueries(parsedQueryProfile: DataFrame): DataFrame = {
    parsedQueryProfile.select(
      col("date"),
      col("id"),
      col("workspaceId"),
      col("organization"),
      col("clusterId"),
      col("appId"),
      col("executionId"),
      col("parentExecutionId"),
      col("isSuccess"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("entryPoint"),
      col("statementCategory"),
      col("shapeHash"),
      col("querySignatures"),
      col("timeSubmitted"),
      col("runTimeMS"),
      col("totalExecutorRunTimeMs"),
      col("queryMetrics"),
      col("jobGroupId"),
      col("parsingTimeNs"),
      col("analysisTimeNs"),
      col("optimizationTimeNs"),
      col("physicalPlanningTimeNs"),
      col("replanningTimeNs"),
      col("sparkVersion"),
      col("failureReason"),
      col("streamContext"),
      col("physicalPlanChangeCount"),
      col("logicalPlanChangeCount"),
      col("queryTags"),
      col("sql"),
      col("sparkImageLabel"),
      col("universeCommit"),
      col("dbrCommit"))
  }

  /**
   * Produces one row per operator by exploding the operators array. Each row carries a small query
   * struct so it can be joined back to its query.
   */
  def toOperators(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    // explode drops queries that have an empty operator list, so those queries produce no operator
    // rows.
    parsedQueryProfile
      .withColumn("query", query)
      // Operators
      .select(
        col("date"),
        col("query"),
        explode(col("operators")).as("operator")
      )
      .select(
        col("date"),
        col("operator.id"),
        col("operator.sparkPlanId"),
        col("operator.parentId"),
        col("operator.name"),
        col("operator.fullName"),
        col("operator.isPhoton"),
        col("operator.isLeaf"),
        col("operator.isAQEInitialPlan"),
        col("operator.rowsOut"),
        col("operator.childRowsOut1"),
        col("operator.childName1"),
        col("operator.childRowsOut2"),
        col("operator.childName2"),
        col("operator.stageIds"),
        col("operator.metrics"),
        col("operator.shuffleOrigin"),
        // Link to query
        col("query"))
  }

  /**
   * Explodes operators and then each operator's expressions, giving one row per expression. Each
   * row is linked to its query and to a small operator struct.
   */
  def toExpressions(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    // The operator struct renames the operator's name to "operator", so it does not collide with
    // the expression's own name column.
    parsedQueryProfile
      .withColumn("query", query)
      // Operators
      .select(
        col("date"),
        col("query"),
        explode(col("operators")).as("o")
      )
      .withColumn("operator", struct(col("o.id"), col("o.isLeaf"), col("o.isPhoton"), col("o.name").as("operator")))
      // Expressions
      .select(
        col("date"),
        col("query"),
        col("operator"),
        explode(col("o.expressions")).as("expression"))
      .select(
        col("date"),
        col("expression.*"),
        // Link to query and operator
        col("query"),
        col("operator"))
  }

  /**
   * Produces one row per stage with all stage fields flattened, plus the query link struct.
   */
  def toStages(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    parsedQueryProfile
      .withColumn("query", query)
      // Stages
      .select(
        col("date"),
        col("query"),
        explode(col("stages")).as("stage")
      )
      .select(col("date"), col("stage.*"), col("query"))
  }

  /**
   * Produces scan detail rows only for operators that produced scan info, keyed by query date and
   * operator id.
   */
  def toScanOperators(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    // The null filter removes non-scan operators before the scan fields are flattened.
    parsedQueryProfile
      .withColumn("query", query)
      // Operators
      .select(
        col("date"),
        col("query"),
        explode(col("operators")).as("operator")
      )
      // Scans
      .where(not(isnull(col("operator.scanInfo"))))
      .select(col("date"), col("operator.id"), col("operator.scanInfo.*"), col("query"))
  }

  /**
   * Same as the scan table, but keeps only operators that carry write info.
   */
  def toWriteOperators(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    parsedQueryProfile
      .withColumn("query", query)
      // Operators
      .select(
        col("date"),
        col("query"),
        explode(col("operators")).as("operator")
      )
      // Writes
      .where(not(isnull(col("operator.writeInfo"))))
      .select(col("date"), col("operator.id"), col("operator.writeInfo.*"), col("query"))
  }

  /**
   * Keeps only aggregate operators and flattens their detail row alongside the operator id.
   */
  def toAggregateOperators(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    parsedQueryProfile
      .withColumn("query", query)
      // Operators
      .select(
        col("date"),
        col("query"),
        explode(col("operators")).as("operator")
      )
      // Aggregates
      .where(not(isnull(col("operator.aggregateInfo"))))
      .select(col("date"), col("operator.id"), col("operator.aggregateInfo.*"), col("query"))
  }

  /**
   * Keeps only join operators and flattens their detail row alongside the operator id.
   */
  def toJoinOperators(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    parsedQueryProfile
      .withColumn("query", query)
      // Operators
      .select(
        col("date"),
        col("query"),
        explode(col("operators")).as("operator")
      )
      // Joins
      .where(not(isnull(col("operator.joinInfo"))))
      .select(col("date"), col("operator.id"), col("operator.joinInfo.*"), col("query"))
  }

  /**
   * Projects each query's optimizer and keyed metrics into their own table, one row per query.
   */
  def toQueryMetrics(parsedQueryProfile: DataFrame): DataFrame = {
    val query = struct(
      col("id"),
      col("statementCategory"),
      col("isStreaming"),
      col("isPhoton"),
      col("isAQE"),
      col("isSuccess"),
      col("organization"),
      col("timeSubmitted"),
      col("clusterId"),
      col("workspaceId"),
      col("runTimeMS"))

    parsedQueryProfile
      .withColumn("query", query)
      .select(col("date"), col("query"), col("queryMetrics").as("metrics"))
      // Query Metrics
      .select(
        col("date"),
        col("query"),
        col("metrics.ruleStats"),
        col("metrics.effectiveFeatures"),
        col("metrics.couldBeEffectiveFeatures"),
        col("metrics.numericMetrics"),
        col("metrics.stringMetrics"))
  }

  /**
   * Normalizes raw usage-log rows. The workspace id falls back to containerOrgId when it is null,
   * cluster and build fields are lifted out of tags, and the blob is renamed to protoBase64, the
   * field that fromUsageLogs decodes.
   */
  def projectUsageLogs(df: DataFrame): DataFrame = {
    df.select(
      col("date"),
      col("timestamp"),
      coalesce(col("workspaceId"), col("containerOrgId")).as("workspaceId"),
      col("tags.clusterId").as("clusterId"),
      col("tags.clusterNodeType").as("clusterNodeType"),
      col("tags.buildHash").as("universeCommit"),
      col("tags.databricksCommit").as("dbrCommit"),
      col("sparkVersion"),
      col("blob").as("protoBase64"),
      col("organization"),
      col("sparkImageLabel"))
  }

  /**
   * Shared across threads by every isCommand call. It holds one cached V2-command answer per node
   * name for the lifetime of the object.
   */
  private val _isV2CommandMemo = new ConcurrentHashMap[String, Boolean]()
}
