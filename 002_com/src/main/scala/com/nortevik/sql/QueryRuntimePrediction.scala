package com.nortevik.sql

import com.nortevik.spark.util.{ MetricDefinitions, TagDefinitions, UsageLogging }
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.history.QueryFeatureGenerator
import com.nortevik.sql.util.JsonUtils

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedFunction
import org.apache.spark.sql.catalyst.expressions.{ CallMethodViaReflection, ScalaUDF }
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.aggregate.ScalaUDAF
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.execution.command.DropTableCommandEdge.DropTableCommandEdgeOps

import scala.util.control.NonFatal

class QueryRuntimePrediction extends org.apache.spark.internal.Logging with UsageLogging {

  /**
   * Return the classification of the query, using the current spark context.
   *
   * @param sparkSession The spark session representing the spark application.
   * @param queryText The query to classify, in SQL.
   * @param hasCapacity Indicates if there is available capacity to execute the query. If there
   *                    is spare capacity we may be more optimistic and execute the full analysis.
   * @param statementId Id of the statement being executed, also used as the job group.
   * @return A RuntimeCategoryResult instance for the query. If an error occurred then the
   *            `getError` method can be used to access the error. Otherwise the `runtimeCategory`
   *            method can be used to access the predicted QueryRuntimeCategory.
   */
  private[sql] def getRuntimeCategory(
      sparkSession: SparkSession,
      queryText: String,
      hasCapacity: Boolean,
      statementId: String): RuntimeCategoryResult =
    // The statement ID doubles as the job group here.
    getRuntimeCategory(sparkSession, queryText, hasCapacity, statementId, statementId)

  /**
   * Return the classification of the query, using the given spark session.
   *
   * @param sparkSession The spark session to execute the query.
   * @param queryText The query to classify, in SQL.
   * @param hasCapacity Indicates if there is available capacity to execute the query. If there
   *                    is spare capacity we may be more optimistic and execute the full analysis.
   * @param statementId Id of the statement being executed.
   * @param jobGroup The job group to tag spark jobs for the query while generating query costing.
   * @return A RuntimeCategoryResult instance for the query. If an error occurred then the
   *         `getError` method can be used to access the error. Otherwise the `runtimeCategory`
   *         method can be used to access the predicted QueryRuntimeCategory.
   */
  def getRuntimeCategory(
      sparkSession: SparkSession,
      queryText: String,
      hasCapacity: Boolean,
      statementId: String,
      jobGroup: String): RuntimeCategoryResult = {
    val startTime = System.currentTimeMillis()
    // Tag the Spark jobs launched while costing the query with the job group.
    val forceCancel = sparkSession.sparkContext.getConf.get(SQLConf.THRIFTSERVER_FORCE_CANCEL)
    // The group is set before parsing. Jobs launched during feature generation or analysis then
    // carry it, and forceCancel decides whether cancelling the group interrupts their threads.
    sparkSession.sqlContext.sparkContext.setJobGroup(jobGroup, "Query costing", forceCancel)
    try {
      // The query execution with just the parsed plan
      val qe = getQueryExecutionWithParsedPlan(sparkSession, queryText)
      val parsedPlan = qe.logical
      // This runs before any early return, so features are logged for every non-command query
      // whatever branch classifies it. Logging requires both confs.
      if (SQLConf.get.getConf(DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED)
        && SQLConf.get.getConf(DatabricksStaticSQLConf.QUERY_REJECTION_QUERY_COST_FEATURE_LOGGING_ENABLED)
        && !isCommand(parsedPlan)) {
        sparkSession.sharedState.tableToQueryLatencyTracker.foreach { tableToQueryLatencyTracker =>
          val clusterLoadMonitor = sparkSession.sharedState.clusterLoadMonitor
          val featuresMap = QueryFeatureGenerator.getQueryCostFeatures(sparkSession, parsedPlan,
            tableToQueryLatencyTracker, clusterLoadMonitor)
          recordEvent(
            MetricDefinitions.EVENT_QUERY_EXECUTION_COST_FEATURES,
            additionalTags = Map(TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> statementId),
            blob = JsonUtils.toJson(featuresMap), trimBlob = false)
        }
      }

      // Without spare capacity, only cheap checks run. A query that looks very short stays
      // VeryShortQuery, and if the costing quota is spent, it is treated as LongQuery without
      // analysis.
      if (!hasCapacity) {
        if (isVeryShortCommandUsingParsedPlan(parsedPlan) || isVeryShortQueryUsingParsedPlan(parsedPlan)) {
          return RuntimeCategoryResult.fromRuntimeCategory(
            runtimeCategory = Some(VeryShortQuery),
            queryExecution = Some(qe), statementId = statementId,
            rationale = QueryCostRationale.PARSED_PLAN, jobGroup = jobGroup, startTime = startTime)
        }

        if (costEstimationQuotaExceeded(sparkSession)) {
          return RuntimeCategoryResult.fromRuntimeCategory(
            runtimeCategory = Some(LongQuery),
            queryExecution = Some(qe), statementId = statementId,
            rationale = QueryCostRationale.QUOTA_EXCEEDED, jobGroup = jobGroup, startTime =
            startTime)
        }
      }

      if (SQLConf.get
        .getConf(DatabricksStaticSQLConf.QUERY_REJECTION_PARSED_PLAN_RUNTIME_CATEGORY_ENABLED)) {
        // The query is short when every table found in the parsed plan is a known short-query
        // table. This can only happen when a latency tracker exists.
        if (!isCommand(parsedPlan) && isShortQueryUsingParsedPlan(sparkSession, parsedPlan)) {
          assert(SQLConf.get
            .getConf(DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED))
          return RuntimeCategoryResult.fromRuntimeCategory(
            runtimeCategory = Some(ShortQuery),
            queryExecution = Some(qe), statementId = statementId,
            rationale = QueryCostRationale.PARSED_PLAN, jobGroup = jobGroup, startTime = startTime)
        }
        // With the fallback off, the parsed plan is final: anything not very short is LongQuery,
        // and analysis is never reached.
        if (!SQLConf.get
          .getConf(DatabricksSQLConf.QUERY_REJECTION_FALLBACK_TO_SCAN_BASED_MODEL_ENABLED)) {
          val category =
            if (isVeryShortCommandUsingParsedPlan(parsedPlan) || isVeryShortQueryUsingParsedPlan(parsedPlan)) {
              VeryShortQuery
            } else {
              LongQuery
            }
          return RuntimeCategoryResult.fromRuntimeCategory(
            runtimeCategory = Some(category),
            queryExecution = Some(qe), statementId = statementId,
            rationale = QueryCostRationale.PARSED_PLAN, jobGroup = jobGroup, startTime = startTime)
        }
      }

      // Use the analyzed plan for a more accurate prediction of the query's category.
      val analyzedPlan = sparkSession.withActive {
        // An analysis failure throws here and becomes an error result in the catch below.
        qe.assertAnalyzed()
        qe.analyzed
      }

      // Commands are checked on the analyzed plan because analysis may rewrite them into the
      // *Command nodes matched by isVeryShortCommand.
      if (isCommand(analyzedPlan)) {
        val runtimeCategory = if (isVeryShortCommand(analyzedPlan)) {
          VeryShortQuery
        } else {
          // Commands are never classified as LongQuery.
          ShortQuery
        }
        RuntimeCategoryResult.fromRuntimeCategory(
          runtimeCategory = Some(runtimeCategory),
          queryExecution = Some(qe), statementId = statementId,
          rationale = QueryCostRationale.ANALYZED_PLAN, jobGroup = jobGroup, startTime = startTime)
      } else {
        // This stays 0 for very short queries and for the unanalyzed-table LongQuery case. Only
        // the scan-size path sets it.
        var scanSizeMb = 0L
        val runtimeCategory = if (isVeryShortQueryUsingAnalyzedPlan(analyzedPlan)) {
          VeryShortQuery
        } else {
          // This is lazy, so the unanalyzed tables are only computed when a latency tracker
          // exists.
          lazy val unanalyzedTables = getUnanalyzedTableIdentifiers(analyzedPlan)
          sparkSession.sharedState.tableToQueryLatencyTracker match {
            case Some(tableToQueryLatencyTracker) if unanalyzedTables.nonEmpty
              && unanalyzedTables.filter(
                !tableToQueryLatencyTracker.isShortQueryTable(_)).nonEmpty =>
              // Some unanalyzed table is not known as a short query table
              LongQuery
            case _ =>
              // With the latency cache enabled, tables with the default (unanalyzed) size
              // are left out of the scan size
              val ignoreUnanalyzedTables = SQLConf.get.getConf(
                DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED)
              scanSizeMb = totalScanSizeMB(analyzedPlan, ignoreUnanalyzedTables)
              if (isShortQuery(sparkSession, scanSizeMb)) {
                ShortQuery
              } else {
                LongQuery
              }
          }
        }
        RuntimeCategoryResult.fromRuntimeCategory(
          runtimeCategory = Some(runtimeCategory),
          queryExecution = Some(qe), statementId = statementId,
          rationale = QueryCostRationale.ANALYZED_PLAN, jobGroup = jobGroup, startTime = startTime,
          scanSizeMb = scanSizeMb)
      }
    } catch {
      // Any non-fatal error is returned as an error result.
      case NonFatal(e) =>
        logInfo("Error while determining the runtime category of the query", e)
        logWarning("Error while determining the runtime category of the query", e)
        RuntimeCategoryResult.fromError(e, statementId, jobGroup = jobGroup, startTime = startTime)
    }
  }

  /**
   * All three must hold, each strictly: the warm-up time has elapsed, timeouts exceed the minimum
   * count, and the costing overhead ratio exceeds the quota.
   */
  private def costEstimationQuotaExceeded(sparkSession: SparkSession): Boolean = {
    val quota = sparkSession.conf.get(DatabricksStaticSQLConf.QUERY_REJECTION_COST_ESTIMATION_OVERHEAD_QUOTA)
    val minTimeoutCount = sparkSession.conf.get(DatabricksStaticSQLConf.QUERY_REJECTION_COST_ESTIMATION_OVERHEAD_QUOTA_TIMEOUT_COUNT)
    val warmupTime = sparkSession.conf.get(DatabricksStaticSQLConf.QUERY_REJECTION_COST_ESTIMATION_OVERHEAD_QUOTA_WARMUP_TIME)
    QueryRejectionUsageLogging.timeElapsed > warmupTime &&
      QueryRejectionUsageLogging.timeoutCount > minTimeoutCount &&
      QueryRejectionUsageLogging.timeoutCostingOverheadRatio.getValue > quota
  }

  private def getQueryExecutionWithParsedPlan(
      sparkSession: SparkSession,
      queryText: String): QueryExecution = {
    // The session is made active so the parser uses this session's conf. The same tracker is
    // passed to the QueryExecution, so the later planning phases are timed alongside parsing.
    sparkSession.withActive {
      val tracker = new QueryPlanningTracker
      // parsing
      val parsedPlan = tracker.measurePhase(QueryPlanningTracker.PARSING) {
        sparkSession.sessionState.sqlParser.parsePlan(queryText)
      }
      new QueryExecution(sparkSession, parsedPlan, tracker)
    }
  }

  /**
   * Whether the plan is a command
   */
  def isCommand(analyzedPlan: LogicalPlan): Boolean = {
    QueryRuntimePredictionUtils.isCommand(analyzedPlan)
  }

  /**
   * Whether the parsed plan is a very short query: it only reads OneRowRelation or
   * LocalRelation leaves and has no unresolved functions.
   */
  private def isVeryShortQueryUsingParsedPlan(parsedPlan: LogicalPlan): Boolean = {
    // In a parsed plan every function call is still an UnresolvedFunction. Any function call
    // therefore rules a query out of the very short category.
    hasOnlyRDDBasedTables(parsedPlan) &&
      !hasUnresolvedFunctions(parsedPlan)
  }

  private def isShortQueryUsingParsedPlan(
      sparkSession: SparkSession,
      parsedPlan: LogicalPlan): Boolean = {
    val allTables = QueryFeatureGenerator.getTableIdsFromParsedPlan(sparkSession, parsedPlan)
    sparkSession.sharedState.tableToQueryLatencyTracker match {
      case Some(tableToQueryLatencyTracker) =>
        allTables.filter(!tableToQueryLatencyTracker.isShortQueryTable(_)).isEmpty
      case None => false
    }
  }

  /**
   * Return whether the parsed plan is a very short command, such as set, reset, describe,
   * show, create, rename, alter view, drop view and non-cascading drop namespace.
   */
  private def isVeryShortCommandUsingParsedPlan(parsedPlan: LogicalPlan): Boolean = {
    // Only the root node is matched, so a command nested in another node is not very short.
    parsedPlan match {
      case _: SetCommand | _: ResetCommand |
        _: DescribeRelation | _: SetCatalogAndNamespace |
        _: ShowNamespaces | _: ShowTables |
        _: ShowViews | _: CreateView | _: CreateNamespace |
        _: CreateTable | _: RenameTable | _: AlterViewAs | _: SetViewProperties |
        _: DropView | _: SetNamespaceProperties => true
      // Only a non-cascading drop counts, since a cascading drop also removes what the namespace
      // contains.
      case dropNamespace: DropNamespace => !dropNamespace.cascade
      case _ => false
    }
  }

  private def isVeryShortQueryUsingAnalyzedPlan(analyzedPlan: LogicalPlan): Boolean = {
    // After analysis, built-in functions are allowed. Scala UDFs, UDAFs and reflection calls still
    // disqualify the query.
    hasOnlyRDDBasedTables(analyzedPlan) &&
      !hasScalaUDFs(analyzedPlan)
  }

  /**
   * Return the total size of tables to scan, in MB, provided stats are available in the catalog.
   */
  private def totalScanSizeMB(
    plan: LogicalPlan,
    ignoreUnanalyzedTables: Boolean): Long = {
    val MB = 1024L * 1024L
    var res = getAnalysisTablesInfo(plan)
    if (ignoreUnanalyzedTables) {
      // This is integer division. A table whose size in MB equals the default size in MB is
      // dropped, even if it was analyzed. With no tables left, the total is 0.
      val defaultSizeInMBs = SQLConf.get.defaultSizeInBytes / MB
      res = res.filter(_.sizeInMB != defaultSizeInMBs)
    }
    res.map(_.sizeInMB).sum
  }

  /**
   * Return whether the query is a short query or not.
   */
  private def isShortQuery(sparkSession: SparkSession, scanSizeMb: Long): Boolean = {
    val workerCores = sparkSession.conf.get(DatabricksSQLConf.SQLA_WORKER_CORES)
    val numWorkers = sparkSession.conf.get(DatabricksSQLConf.SQLA_NUM_WORKERS)
    val numCores = numWorkers * workerCores
    val scanRate = sparkSession.conf.get(DatabricksSQLConf.STATIC_SCAN_RATE)
    val shortQueryThreshold = sparkSession.conf.get(DatabricksSQLConf.SHORT_QUERY_THRESHOLD)
    // Example: 6 workers with 8 cores each give 48 cores. At a scan rate of 100, a 24000 MB scan
    // gives 24000 / 4800 = 5, which is short only if the threshold is above 5.
    scanSizeMb / (numCores * scanRate) < shortQueryThreshold
  }

  /**
   * Recursively find whether the plan, including its subqueries, does not have any leaf
   * other than OneRowRelation and LocalRelation. Commands always return false.
   */
  private def hasOnlyRDDBasedTables(plan: LogicalPlan): Boolean = {
    // Commands return false so they never pass as very short queries here. Commands are classified
    // by the command checks instead.
    if (plan.isInstanceOf[Command]) return false
    var hasOnlyRDDBasedTables = true
    plan.foreachWithSubqueries {
      // Any other leaf counts as a real table, including unresolved relations in a parsed plan.
      case l: LeafNode if !(l.isInstanceOf[OneRowRelation]) && !(l.isInstanceOf[LocalRelation]) =>
        hasOnlyRDDBasedTables = false
      case _ =>
    }
    hasOnlyRDDBasedTables
  }

  /**
   * Check whether a plan makes use of Scala UDF.
   */
  private def hasScalaUDFs(plan: LogicalPlan): Boolean = {
    (plan +: plan.subqueriesAll).exists {
      _.expressions.exists(
        _.find {
          // Reflection calls are counted with UDFs.
          case _: ScalaUDF | _: ScalaUDAF | _: CallMethodViaReflection => true
          case _ => false
        }.isDefined)
    }
  }

  /**
   * Check whether a plan makes use of unresolved functions.
   */
  private def hasUnresolvedFunctions(plan: LogicalPlan): Boolean = {
    (plan +: plan.subqueriesAll).exists {
      _.expressions.exists(
        _.find {
          case _: UnresolvedFunction => true
          case _ => false
        }.isDefined)
    }
  }

  private def isVeryShortCommand(plan: LogicalPlan): Boolean = {
    plan match {
      case _: SetCommand | _: ResetCommand |
        _: SetCatalogAndNamespace | _: SetCatalogCommand | _: SetNamespaceCommand |
        _: DescribeRelation | _: DescribeTableCommand | _: ShowTablesCommand | _: ShowTables |
        _: ShowNamespaces | _: ShowViewsCommand | _: CreateViewCommand | _: AlterViewAsCommand |
        _: AlterTableRenameCommand | _: AlterTableSetPropertiesCommand => true
      // Only dropping a non-materialized view is very short.
      case c: DropTableCommand => c.isView && !c.materialized
      case _: CreateTable | _: CreateDataSourceTableCommand |
        _: CreateDatabaseCommand | _: CreateNamespace => true
      case _: AlterDatabasePropertiesCommand | _: SetNamespaceProperties => true
      case c: DropDatabaseCommand => !c.cascade
      case c: DropNamespace => !c.cascade
      case _ => false
    }
  }

  /**
   * Returns the analysis information of the tables used in the analyzed plan.
   */
  def getAnalysisTablesInfo(analyzedPlan: LogicalPlan): Seq[TableInfo] = {
    QueryRuntimePredictionUtils.getAnalysisTablesInfo(analyzedPlan)
  }

  /**
   * Returns the [[TableIdentifier]] for all tables used in the analyzed plan that have not
   * been analyzed.
   */
  def getUnanalyzedTableIdentifiers(analyzedPlan: LogicalPlan): Set[TableIdentifier] = {
    QueryRuntimePredictionUtils.getUnanalyzedTableIdentifiers(analyzedPlan)
  }
}

object QueryRuntimePrediction {
  def version: String = "1.0"
}
