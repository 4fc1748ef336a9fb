/*
 * Builds a typed profile of a finished SQL query from live execution data, converts it to and from
 * its protobuf message, and wraps that message with a version and optional zstd compression so it
 * can be logged as base64. fromLiveExecution gathers planner metrics, stage data, streaming
 * context and plan signatures. Before it builds the profile, it tags the executed plan's nodes
 * with collected metric values and statistics, and tags every expression with an id from a
 * process-wide counter. The toProto and fromProto overloads walk each nested type with a
 * MarshallingContext, which chooses the redactor and whether literals are logged; toProtoBase64
 * and fromProtoBase64 add the wrapped-message layer on top. The case class accessors read back the
 * tags that fromLiveExecution put on plan nodes.
 */
package com.nortevik.sql.logging

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

import com.github.luben.zstd.{ZstdInputStream, ZstdOutputStream}
import com.google.protobuf.{ByteString, CodedInputStream, CodedOutputStream}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst
import org.apache.spark.sql.catalyst.QueryPlanningTracker._
import org.apache.spark.sql.catalyst.QueryPlanningTrackerProfileEdge._
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.streaming.IncrementalExecution
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.QueryExecutionEdge._
import org.apache.spark.status.api.v1.StageDataEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.util.CallSiteEdge.CallSite
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.serialization.marshalling._
import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.util.{QuerySignatureGenerator, QueryTag}

/**
 * Captures the state of a finished query in a typed form that can be compared, printed and
 * converted into its protobuf format for logging.
 */
case class QueryProfile(
  id: UUID,
  appId: String,
  executionId: String,
  jobGroupId: Option[String],
  parentExecutionId: Option[String],
  callSite: CallSite,
  executedPlan: SparkPlan,
  timeSubmittedUnixMs: Long,
  timeCompletedUnixMs: Long,
  queryMetrics: QueryProfile.QueryMetrics,
  querySignatures: Option[QueryProfile.QuerySignatures],
  commandContext: Map[String, String],
  executionEnv: Option[protobuf.QueryProfile.ExecutionEnv],
  isStreaming: Boolean,
  streamingContext: Option[QueryProfile.StreamingContext],
  failure: Option[String],
  outcome: protobuf.QueryProfile.Outcome,
  stageData: Seq[StageData],
  queryTags: Seq[QueryTag.QueryTag],
  redactedSql: Option[String],
  queryMetadata: Option[protobuf.QueryMetadata],
  isAetherEnabled: Option[Boolean] = None,
  isAetherQuery: Option[Boolean] = None) {

  /**
   * Looks up the node's metric by display name among the SQLMetric values stored by
   * attachMetricsToPlan. Returns None when the node was never tagged or has no metric of that
   * name.
   */
  def metricByName(plan: SparkPlan, name: String): Option[SQLMetric] = {
    QueryProfile.getMetricByName(plan, name)
  }

  /**
   * Returns the node's tagged metrics keyed by display name, or an empty map when the node carries
   * no metric tag.
   */
  def metrics(plan: SparkPlan): Map[String, SQLMetric] = {
    QueryProfile.getMetrics(plan)
  }

  /**
   * Returns the statistics tagged on the node. These are present only when stats logging was
   * enabled and tagging reached this node before any failure.
   */
  def stats(plan: SparkPlan): Option[Statistics] = {
    QueryProfile.getStats(plan)
  }
}

/**
 * Marshals QueryProfile to and from protobuf and holds the nested value types. It also holds the
 * plan-tagging helpers and the builders that read a live query execution.
 */
object QueryProfile
    extends Marshaller[QueryProfile, protobuf.QueryProfile]
    with Logging
    with org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
    with Serializable {

  // Version of the wrapped profile message format.
  final val VERSION: Int = 2

  /**
   * Identifies one micro-batch of a streaming query. fromLiveExecution fills it only for an
   * IncrementalExecution, and toProto writes it only when it is defined.
   */
  case class StreamingContext(
    checkpointLocation: String,
    queryId: UUID,
    runId: UUID,
    batchId: Long)

  /**
   * Planner and runtime measurements of one query. Phase times are nanoseconds converted from the
   * tracker's millisecond durations, so they are always whole milliseconds. The executor totals
   * are Some when built from a live run and None when read from a message without them.
   */
  case class QueryMetrics(
    runTimeMs: Long,
    totalExecutorRunTimeMs: Option[Long],
    totalExecutorCpuTimeNs: Option[Long],
    parsingTimeNs: Long,
    analysisTimeNs: Long,
    optimizationTimeNs: Long,
    physicalPlanningTimeNs: Long,
    replanningTimeNs: Long,
    topRules: Seq[RuleSummary],
    ruleStats: Seq[RuleSummary],
    effectiveFeatures: Seq[Feature],
    couldBeEffectiveFeatures: Seq[Feature],
    numericMetrics: Seq[NumericMetric],
    stringMetrics: Seq[StringMetric])

  /**
   * Only these keys survive from the command context in fromLiveExecution; every other entry is
   * dropped before marshalling.
   */
  final val COMMAND_CONTEXT_ALLOWLIST: Set[String] = Set("jobId", "notebookId")

  /**
   * A single counter shared by all profiles built in this JVM, so expression ids are unique per
   * process rather than per plan, and the counter is never reset between queries.
   */
  private val currExprId = new AtomicInteger()

  /**
   * Returns the next id atomically, so concurrent profile builds never receive the same value.
   * After Int.MaxValue the counter wraps to negative numbers.
   */
  def getAndIncrementExprId(): Int = {
    currExprId.getAndIncrement
  }

  // Tag used to record expression ids assigned to the expressions in the plan.
  final val exprIdTag = new TreeNodeTag[Int]("exprId")

  /**
   * Two hashes of the analyzed plan: one changes when literal values change and the other ignores
   * them. They are computed only for successful queries when signature logging is on.
   */
  case class QuerySignatures(
    literalSensitiveAnalyzedPlanHash: Long,
    literalInsensitiveAnalyzedPlanHash: Long)

  /**
   * One rule's aggregated cost within one planning phase. As built in this object, ruleId hashes
   * the full, unshortened name, while name may be shortened or left empty.
   */
  case class RuleSummary(
      name: String,
      // Hash of the rule name
      ruleId: Long,
      phase: String,
      totalTimeNs: Long,
      numInvocations: Long,
      numEffectiveInvocations: Long)

  object RuleSummary extends Serializable {
    /**
     * This five-argument form derives both the shortened display name and the hash id from the
     * same full name. A caller passes one string and gets a consistent pair.
     */
    def apply(
        name: String,
        phase: String,
        totalTimeNs: Long,
        numInvocations: Long,
        numEffectiveInvocations: Long): RuleSummary = {
      RuleSummary(shortenRuleName(name),
        ruleNameToRuleHashId(name),
        phase,
        totalTimeNs,
        numInvocations,
        numEffectiveInvocations)
    }
  }

  /**
   * Maps a tracker phase name to the protobuf enum. Any string that is not one of the five known
   * phases, including UNKNOWN itself, falls into the default case and becomes UNKNOWN.
   */
  def toProto(phase: String): protobuf.QueryProfile.QueryMetrics.PhaseNameEnum  = {
    phase match {
      case PLANNING => protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.PLANNING
      case PARSING => protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.PARSING
      case ANALYSIS => protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.ANALYSIS
      case OPTIMIZATION => protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.OPTIMIZATION
      case REPLANNING => protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.REPLANNING
      case _ => protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.UNKNOWN
    }
  }

  /**
   * Inverse of the string-to-enum mapping. A round trip keeps the five known phases and turns any
   * other string into UNKNOWN.
   */
  def fromProto(phaseNameEnum: protobuf.QueryProfile.QueryMetrics.PhaseNameEnum): String = {
    phaseNameEnum match {
      case protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.PLANNING => PLANNING
      case protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.PARSING => PARSING
      case protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.ANALYSIS => ANALYSIS
      case protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.OPTIMIZATION => OPTIMIZATION
      case protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.REPLANNING => REPLANNING
      case protobuf.QueryProfile.QueryMetrics.PhaseNameEnum.UNKNOWN => UNKNOWN
    }
  }

  /**
   * Feature ids come from the tracker's integer sets and are widened to Long when built from a
   * live execution.
   */
  case class Feature(
      featureId: Long)

  /**
   * Aggregate of one numeric tracker metric: the number of observations, their sum and the largest
   * observed value.
   */
  case class NumericMetric(
      key: String,
      count: Long,
      sum: Double,
      max: Double)

  case class StringMetricValue(
      value: String,
      count: Long)

  /**
   * A string-valued tracker metric: an overall count plus one count for each distinct value.
   */
  case class StringMetric(
      key: String,
      count: Long,
      values: Seq[StringMetricValue])

  /**
   * Only the two prefixes are shortened, to the last dotted segment, e.g.
   * "com.nortevik.x.MyRule" becomes "d.MyRule". Any other name is returned unchanged.
   */
  def shortenRuleName(name: String): String = {
    // Example: "org.apache.spark.sql.catalyst.optimizer.ColumnPruning" splits on dots and keeps
    // the last segment, giving "a.ColumnPruning". The test is a plain prefix match, so any name
    // starting with these characters is shortened.
    if (name.startsWith("org.apache.spark")) {
      "a." + name.split("\\.").last
    } else if (name.startsWith("com.nortevik")) {
      "d." + name.split("\\.").last
    } else {
      // Names from any other package keep their full text.
      name
    }
  }

  /**
   * 32-bit Murmur3 hash of the full name, widened to Long. Equal names always give equal ids, so
   * entries logged without a name can still be matched by id.
   */
  def ruleNameToRuleHashId(name: String): Long = {
    org.apache.spark.sql.catalyst.QueryPlanningTracker.hashStringMurmur3_32(name)
  }

  /**
   * Stores on each node of the plan and its subqueries a list of SQLMetric values built from
   * metricValues, looked up by the metric's id. A metric with no collected values is left out
   * rather than reported as zero.
   */
  private def attachMetricsToPlan(
      plan: SparkPlan,
      metricValues: Map[Long, (String, Seq[Long])],
      taskSample: Seq[SQLUsageLogging.TaskSampleBuildParams]): Unit = {
    foreachWithSubqueries(plan) { plan =>
      // Merges the node's own metrics with its common metrics. On a duplicate key the common
      // metric wins, because Map ++ keeps the right-hand value.
      val nodeMetrics = (plan.metrics ++ plan.commonMetrics).flatMap {
        case (nameInCode, m) =>
          // Prefers the metric's display name over the key it is stored under in code.
          val name = m.name.getOrElse(nameInCode)
          val valuesOpt = metricValues.get(m.id).map(_._2)
          // Collects per-task values for this metric from the sampled tasks and keeps only tasks
          // that reported it. For example, samples for tasks 5 and 9 where only task 9 has the
          // metric give Map(9 -> value); if a task id repeats, toMap keeps the last one.
          val sample = taskSample.map(t => t.task.taskId -> t.allTaskMetrics.get(m.id))
            .collect {
              case (taskId, Some(value)) => taskId -> value
            }.toMap
          // A None here drops the metric from the node, because flatMap discards it.
          valuesOpt.map(v => SQLMetric(name, v, m.metricType, sample))
      }.toSeq
      // Overwrites any earlier tag, so tagging the same plan twice keeps only the latest values.
      plan.setTagValue(SparkPlan.PROFILING_SQL_METRICS_TAG, nodeMetrics)
    }
  }

  /**
   * Tags each node with its statistics. Any non-fatal error stops the walk and is only logged, so
   * nodes visited before the error keep their tag and later nodes get none.
   */
  private def attachStatsToPlan(
      plan: SparkPlan): Unit = {
    try {
      foreachWithSubqueries(plan) { plan =>
        plan.setTagValue(SparkPlan.PROFILING_STATISTICS_TAG, plan.stats)
      }
    } catch {
      case NonFatal(e) =>
        logWarning(s"Encountered an error while tagging statistics", e)
    }
  }

  /**
   * Reads the id set by attachExpressionIdsToPlan; returns None for an untagged expression.
   */
  def expressionId(e: Expression): Option[Int] = {
    e.getTagValue(exprIdTag)
  }

  /**
   * Gives every expression in the plan and its subqueries an id taken from the shared counter.
   */
  private def attachExpressionIdsToPlan(
      plan: SparkPlan): Unit = {

    def tagExpressionsImpl(expr: Expression): Unit = {
      // An existing id is kept, so an expression object reached from several nodes, or tagged by
      // an earlier profile, keeps a single id.
      if (expressionId(expr).isEmpty) {
        val id = QueryProfile.getAndIncrementExprId()
        expr.setTagValue(exprIdTag, id)
      }
      // Recursion continues into the children even when the parent already had an id, so untagged
      // children still get one. Stack depth grows with expression nesting.
      expr.children.foreach(tagExpressionsImpl)
    }

    foreachWithSubqueries(plan) { plan =>
      plan.expressions.foreach(tagExpressionsImpl)
    }
  }

  /**
   * Converts metrics to protobuf. Rule names, metric keys and string values are passed to ctx with
   * ctx.noRedactor, not with the secrets redactor.
   */
  def toProto(
      qd: QueryMetrics,
      ctx: MarshallingContext): protobuf.QueryProfile.QueryMetrics = {
    val topRules = qd.topRules.map { rule =>
      protobuf.QueryProfile.QueryMetrics.RuleSummary.newBuilder()
        .setName(ctx.toProto(rule.name, ctx.noRedactor))
        .setRuleId(rule.ruleId)
        .setPhase(toProto(rule.phase))
        .setTotalTimeNs(rule.totalTimeNs)
        .setNumInvocations(rule.numInvocations)
        .setNumEffectiveInvocations(rule.numEffectiveInvocations)
        .build()
    }
    // ruleStats entries are written with the id but no name field; fromProto then restores them
    // with an empty name.
    val ruleStats = qd.ruleStats.map { rule =>
      protobuf.QueryProfile.QueryMetrics.RuleSummary.newBuilder()
        .setRuleId(rule.ruleId)
        .setPhase(toProto(rule.phase))
        .setTotalTimeNs(rule.totalTimeNs)
        .setNumInvocations(rule.numInvocations)
        .setNumEffectiveInvocations(rule.numEffectiveInvocations)
        .build()
    }
    val effectiveFeatures = qd.effectiveFeatures.map { feature =>
      protobuf.QueryProfile.QueryMetrics.Feature.newBuilder()
        .setFeatureId(feature.featureId)
        .build()
    }
    val couldBeEffectiveFeatures = qd.couldBeEffectiveFeatures.map { feature =>
      protobuf.QueryProfile.QueryMetrics.Feature.newBuilder()
        .setFeatureId(feature.featureId)
        .build()
    }
    val numericMetrics = qd.numericMetrics.map { metric =>
      protobuf.QueryProfile.QueryMetrics.NumericMetric.newBuilder()
        .setKey(ctx.toProto(metric.key, ctx.noRedactor))
        .setCount(metric.count)
        .setSum(metric.sum)
        .setMax(metric.max)
        .build()
    }
    val stringMetrics = qd.stringMetrics.map { metric =>
      protobuf.QueryProfile.QueryMetrics.StringMetric.newBuilder()
        .setKey(ctx.toProto(metric.key, ctx.noRedactor))
        .setCount(metric.count)
        .addAllStringValues(
          metric.values.map { value =>
            protobuf.QueryProfile.QueryMetrics.StringMetric.StringValue.newBuilder()
              .setValue(ctx.toProto(value.value, ctx.noRedactor))
              .setCount(value.count)
              .build()
          }.asJava)
        .build()
    }
    // Scalar fields and all repeated lists are always set; an empty sequence simply gives an empty
    // list.
    val bld = protobuf.QueryProfile.QueryMetrics.newBuilder()
      .setRunTimeMs(qd.runTimeMs)
      .setParsingTimeNs(qd.parsingTimeNs)
      .setAnalysisTimeNs(qd.analysisTimeNs)
      .setOptimizationTimeNs(qd.optimizationTimeNs)
      .setPhysicalPlanningTimeNs(qd.physicalPlanningTimeNs)
      .setReplanningTimeNs(qd.replanningTimeNs)
      .addAllTopRules(topRules.asJava)
      .addAllRuleStats(ruleStats.asJava)
      .addAllEffectiveFeatures(effectiveFeatures.asJava)
      .addAllCouldBeEffectiveFeatures(couldBeEffectiveFeatures.asJava)
      .addAllNumericMetrics(numericMetrics.asJava)
      .addAllStringMetrics(stringMetrics.asJava)
    // The executor totals are set only when present, so on read the has-check can tell None apart
    // from zero.
    qd.totalExecutorRunTimeMs.foreach(bld.setTotalExecutorRunTimeMs(_))
    qd.totalExecutorCpuTimeNs.foreach(bld.setTotalExecutorCpuTimeNs(_))
    bld.build()
  }

  /**
   * Rebuilds metrics from protobuf with the six-argument RuleSummary constructor, so names and ids
   * are taken as stored rather than recomputed from the name.
   */
  def fromProto(
      proto: protobuf.QueryProfile.QueryMetrics,
      ctx: MarshallingContext): QueryMetrics = {
    val topRules = proto.getTopRulesList.asScala.map { rule =>
      QueryProfile.RuleSummary(
        ctx.fromProto(rule.getName),
        rule.getRuleId,
        QueryProfile.fromProto(rule.getPhase),
        rule.getTotalTimeNs,
        rule.getNumInvocations,
        rule.getNumEffectiveInvocations)
    }
    // A ruleStats name may be absent, so the missing case maps to an empty string.
    val ruleStats = proto.getRuleStatsList.asScala.map { rule =>
      QueryProfile.RuleSummary(
        if (rule.hasName) ctx.fromProto(rule.getName) else "",
        rule.getRuleId,
        QueryProfile.fromProto(rule.getPhase),
        rule.getTotalTimeNs,
        rule.getNumInvocations,
        rule.getNumEffectiveInvocations)
    }
    val effectiveFeatures = proto.getEffectiveFeaturesList.asScala.map { feature =>
      QueryProfile.Feature(
        feature.getFeatureId)
    }
    val couldBeEffectiveFeatures = proto.getCouldBeEffectiveFeaturesList.asScala.map { feature =>
      QueryProfile.Feature(
        feature.getFeatureId)
    }
    val numericMetrics = proto.getNumericMetricsList.asScala.map { metric =>
      QueryProfile.NumericMetric(
        ctx.fromProto(metric.getKey),
        metric.getCount,
        metric.getSum,
        metric.getMax)
    }
    val stringMetrics = proto.getStringMetricsList.asScala.map { metric =>
      QueryProfile.StringMetric(
        ctx.fromProto(metric.getKey),
        metric.getCount,
        metric.getStringValuesList.asScala.map { value =>
          QueryProfile.StringMetricValue(
            ctx.fromProto(value.getValue),
            value.getCount)
        })
    }

    // when gives Some only if its has-check is true, which turns absent optional fields back into
    // None.
    QueryMetrics(
      proto.getRunTimeMs,
      when(proto.hasTotalExecutorRunTimeMs, proto.getTotalExecutorRunTimeMs),
      when(proto.hasTotalExecutorCpuTimeNs, proto.getTotalExecutorCpuTimeNs),
      proto.getParsingTimeNs,
      proto.getAnalysisTimeNs,
      proto.getOptimizationTimeNs,
      proto.getPhysicalPlanningTimeNs,
      proto.getReplanningTimeNs,
      topRules,
      ruleStats,
      effectiveFeatures,
      couldBeEffectiveFeatures,
      numericMetrics,
      stringMetrics)
  }

  def toProto(
      qs: QuerySignatures,
      ctx: MarshallingContext): protobuf.QueryProfile.QuerySignatures = {
    val bld = protobuf.QueryProfile.QuerySignatures.newBuilder()
      .setLiteralSensitiveAnalyzedPlanHash(qs.literalSensitiveAnalyzedPlanHash)
      .setLiteralInsensitiveAnalyzedPlanHash(qs.literalInsensitiveAnalyzedPlanHash)
    bld.build()
  }

  def fromProto(
      proto: protobuf.QueryProfile.QuerySignatures,
      ctx: MarshallingContext): QuerySignatures = {
    QuerySignatures(
      proto.getLiteralSensitiveAnalyzedPlanHash,
      proto.getLiteralInsensitiveAnalyzedPlanHash)
  }

  /**
   * Convert a protobuf QueryProfile into a QueryProfile.
   */
  override def fromProto(
      proto: protobuf.QueryProfile,
      ctx: MarshallingContext): QueryProfile = {
    // Decodes the plan through ctx. Each optional field below is guarded by its has-check, so an
    // absent field becomes None.
    val executedPlan = ctx.fromProto(proto.getExecutedPlan)
    val id = UUIDMarshaller.fromProto(proto.getId, ctx)
    val appId = ctx.fromProto(proto.getAppId)
    val executionId = ctx.fromProto(proto.getExecutionId)
    val jobGroupId = when(proto.hasJobGroupId, ctx.fromProto(proto.getJobGroupId))
    val callSite = new CallSite(
      ctx.fromProto(proto.getCallSite.getShortForm),
      ctx.fromProto(proto.getCallSite.getLongForm))
    val timeSubmittedUnixMs = proto.getTimeSubmittedUnixMs
    val timeCompletedUnixMs = proto.getTimeCompletedUnixMs
    val queryMetrics = QueryProfile.fromProto(proto.getQueryMetrics, ctx)
    val querySignatures = when(proto.hasQuerySignatures,
      QueryProfile.fromProto(proto.getQuerySignatures, ctx))
    // Repeated name/value pairs become a map; if a name repeats, the last pair wins.
    val commandContext = proto.getCommandContextList.asScala.map { a =>
      ctx.fromProto(a.getName) -> ctx.fromProto(a.getValue)
    }.toMap
    val parentExecutionId = when(proto.hasParentExecutionId, ctx.fromProto(proto.getParentExecutionId))
    val executionEnv = when(proto.hasExecutionEnv, proto.getExecutionEnv)
    val isStreaming = proto.getIsStreaming
    // The streaming context is read only when the message is marked streaming and also carries a
    // context, so a context on a non-streaming message is ignored.
    val streamingContext = when(proto.getIsStreaming && proto.hasStreamingContext, {
      val proto1 = proto.getStreamingContext
      QueryProfile.StreamingContext(
        ctx.fromProto(proto1.getCheckpointLocation),
        UUIDMarshaller.fromProto(proto1.getQueryId, ctx),
        UUIDMarshaller.fromProto(proto1.getRunId, ctx),
        proto1.getBatchId)
    })
    // Only the text of the failure description is kept.
    val failure = when(proto.hasFailure, proto.getFailure.getDescription.getValue)
    val outcome = proto.getOutcome
    val stageData = proto.getStageDataList.asScala.map { x =>
      StageData.fromProto(x, ctx)
    }
    val queryTags = proto.getQueryTagsList().asScala
      .map { case queryTag => QueryTagHelper.fromProto(queryTag) }.toList
    // An unset or empty redacted SQL text becomes None.
    val redactedSql = if (proto.hasRedactedSql && proto.getRedactedSql().getValue().nonEmpty) {
      Some(proto.getRedactedSql().getValue())
    } else {
      None
    }
    // Query metadata and the two optional flags stay None when the message lacks them.
    val queryMetadata = when(proto.hasQueryMetadata, proto.getQueryMetadata())
    val isAetherEnabled = when(proto.hasIsAetherEnabled, proto.getIsAetherEnabled)
    val isAetherQuery = when(proto.hasIsAetherQuery, proto.getIsAetherQuery)

    QueryProfile(
      id,
      appId,
      executionId,
      jobGroupId,
      parentExecutionId,
      callSite,
      executedPlan,
      timeSubmittedUnixMs,
      timeCompletedUnixMs,
      queryMetrics,
      querySignatures,
      commandContext,
      executionEnv,
      isStreaming,
      streamingContext,
      failure,
      outcome,
      stageData,
      queryTags,
      redactedSql,
      queryMetadata,
      isAetherEnabled,
      isAetherQuery)
  }

  /**
   * Convert a QueryProfile into its protobuf format.
   */
  override def toProto(
      p: QueryProfile,
      ctx: MarshallingContext): protobuf.QueryProfile = {
    // Sets the fields that are always present first, then each optional field only when it is
    // defined, matching the has-checks in fromProto.
    val bld = protobuf.QueryProfile.newBuilder()
      .setId(UUIDMarshaller.toProto(p.id, ctx))
      .setAppId(ctx.toProto(p.appId, ctx.noRedactor))
      .setExecutionId(ctx.toProto(p.executionId, ctx.noRedactor))
      .setExecutedPlan(ctx.toProto(p.executedPlan))
      .setTimeSubmittedUnixMs(p.timeSubmittedUnixMs)
      .setTimeCompletedUnixMs(p.timeCompletedUnixMs)
      .setQueryMetrics(QueryProfile.toProto(p.queryMetrics, ctx))
      .setIsStreaming(p.isStreaming)
      .addAllStageData(p.stageData.map(x => StageData.toProto(x, ctx)).asJava)
      .addAllQueryTags(p.queryTags.map { case queryTag => QueryTagHelper.toProto(queryTag) }.asJava)

    // Copies the signatures when defined; None leaves the field unset.
    p.querySignatures.map {
      case signatures: QuerySignatures =>
        bld.setQuerySignatures(QueryProfile.toProto(signatures, ctx))
      case _ =>
    }

    // The checkpoint location goes through the secrets redactor, unlike the ids and names around
    // it.
    p.streamingContext.foreach { s =>
      bld.setStreamingContext(protobuf.QueryProfile.StreamingContext.newBuilder()
        .setCheckpointLocation(ctx.toProto(s.checkpointLocation, ctx.secretsRedactor))
        .setQueryId(UUIDMarshaller.toProto(s.queryId, ctx))
        .setRunId(UUIDMarshaller.toProto(s.runId, ctx))
        .setBatchId(s.batchId)
        .build())
    }
    p.jobGroupId.foreach(v => bld.setJobGroupId(ctx.toProto(v, ctx.noRedactor)))
    p.parentExecutionId.foreach(v => bld.setParentExecutionId(ctx.toProto(v, ctx.noRedactor)))
    p.executionEnv.foreach(v => bld.setExecutionEnv(v))
    // Names use noRedactor, while values go through secretsRedactor.
    p.commandContext.foreach {
      // Entries with a null value are skipped
      case (a, b) if b != null =>
        bld.addCommandContextBuilder()
          .setName(ctx.toProto(a, ctx.noRedactor))
          .setValue(ctx.toProto(b, ctx.secretsRedactor))
      case _ =>
    }
    // The call site is always written, so fromProto reads both forms without a has-check.
    bld.getCallSiteBuilder
      .setShortForm(ctx.toProto(p.callSite.shortForm, ctx.noRedactor))
      .setLongForm(ctx.toProto(p.callSite.longForm, ctx.noRedactor))
    // Only the description of the failure builder is filled.
    p.failure.foreach(v => bld.getFailureBuilder.setDescription(ctx.toProto(v, ctx.noRedactor)))
    bld.setOutcome(p.outcome)
    // Redacted SQL goes through WrappedStringMarshaller rather than ctx.toProto, with no redactor
    // argument.
    p.redactedSql foreach { sql => bld.setRedactedSql(WrappedStringMarshaller.toProto(sql, ctx)) }
    p.queryMetadata foreach { v => bld.setQueryMetadata(v) }
    p.isAetherEnabled foreach bld.setIsAetherEnabled
    p.isAetherQuery foreach bld.setIsAetherQuery
    bld.build()
  }

  /**
   * Serializes the profile and wraps it with VERSION and the compression named by the codec conf.
   * The name is upper-cased and looked up with Compression.valueOf, so an unknown codec name
   * throws IllegalArgumentException.
   */
  private def fromProtoToWrappedMessage(
      protoQueryProfile: protobuf.QueryProfile,
      conf: SQLConf): protobuf.WrappedMessage = {
    val codec = conf.getConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_COMPRESSION_CODEC)
    val compression =
      protobuf.WrappedMessage.Compression.valueOf(codec.toUpperCase(Locale.ROOT))

    // Bytes collect in memory in a ByteString output. For ZSTD, a compressing stream at level 1
    // wraps it.
    val out = ByteString.newOutput()
    val protobufOut = compression match {
      case protobuf.WrappedMessage.Compression.ZSTD =>
        new ZstdOutputStream(out, /* level */ 1)
      case _ =>
        out
    }
    try {
      val codedOutputStream = CodedOutputStream.newInstance(protobufOut)
      protoQueryProfile.writeTo(codedOutputStream)
      // flush pushes the buffered protobuf bytes into the stream before it is closed.
      codedOutputStream.flush()
    } finally {
      // Closed in both branches. For zstd, closing finishes the compressed frame, so out must be
      // read only after this point.
      protobufOut.close()
    }

    protobuf.WrappedMessage
      .newBuilder()
      .setVersion(VERSION)
      .setCompression(compression)
      .setMessage(out.toByteString)
      .build()
  }

  private def fromWrappedMessageToProto(
      a: protobuf.WrappedMessage): protobuf.QueryProfile = {
    // Rejects any other version, older or newer, before the payload is touched.
    if (a.getVersion != VERSION) {
      throw new MarshallingException(
        s"Expected profile message with version $VERSION but got version ${a.getVersion}")
    }
    val input = a.getMessage.newInput()
    // Any compression value other than ZSTD is read as uncompressed bytes.
    val protobufInput = a.getCompression match {
      case protobuf.WrappedMessage.Compression.ZSTD =>
        new ZstdInputStream(input)
      case _ => input
    }
    try {
      val codedInput = CodedInputStream.newInstance(protobufInput)
      // Set the recursion limit higher (default is 100).
      codedInput.setRecursionLimit(1000)
      // Parses the whole stream; deeply nested plan messages rely on the raised recursion limit
      // set above.
      protobuf.QueryProfile.parseFrom(codedInput)
    } finally {
      protobufInput.close()
    }
  }

  /**
   * Plans are always compressed; only literal logging varies between callers.
   */
  private def createMarshallingContextImpl(logLiterals: Boolean) = {
    new MarshallingContextImpl(
      shouldCompressPlans = true,
      shouldLogLiterals = logLiterals)
  }

  /**
   * Always logs literals, whatever the conf that toProtoBase64 reads.
   */
  def toProtoWithLiterals(p: QueryProfile): protobuf.QueryProfile = {
    val ctx = createMarshallingContextImpl(logLiterals = true)
    QueryProfile.toProto(p, ctx)
  }

  /**
   * Convert a QueryProfile into its protobuf format and base64 encode it as a java.lang.String
   */
  def toProtoBase64(p: QueryProfile, conf: SQLConf): (protobuf.QueryProfile, String) = {
    // Literal logging follows the conf here, so the base64 form may omit literals that
    // toProtoWithLiterals would keep.
    val ctx = createMarshallingContextImpl(
      logLiterals = conf.getConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_LITERALS))
    val protoProfile = QueryProfile.toProto(p, ctx)
    // Returns both the plain message and the base64 text of the wrapped, possibly compressed one.
    val message = fromProtoToWrappedMessage(protoProfile, conf)
    (protoProfile, ProtoUtils.toBase64(message))
  }

  /**
   * Recover (base64 decode, parse) a WrappedMessage into a protobuf.QueryProfile,
   * then convert that protobuf into a QueryProfile.
   */
  def fromProtoBase64(a: java.lang.String): QueryProfile = {
    // Decoding builds its context with literal logging off.
    val ctx = createMarshallingContextImpl(logLiterals = false)
    QueryProfile.fromProto(
      QueryProfile.fromWrappedMessageToProto(ProtoUtils.fromBase64(a,
        protobuf.WrappedMessage.parseFrom)),
      ctx)
  }

  /**
   * Turns the query execution's tracker and the timing params into QueryMetrics. runTimeMs is the
   * event time minus the submission time; for example, 1700 minus 1200 gives 500.
   */
  def queryMetricsFromLiveExecution(
      params: SQLUsageLogging.QueryProfileBuildParams): QueryProfile.QueryMetrics = {
    val conf = params.event.conf
    val qeTracker = params.event.qe.tracker
    // A missing phase counts as 0; a phase of 12 ms becomes 12,000,000 ns.
    def getPhaseDurationNs(phase: String): Long = {
      qeTracker.phases.get(phase).map(p =>
        TimeUnit.NANOSECONDS.convert(p.durationMs, TimeUnit.MILLISECONDS)
      ).getOrElse(0)
    }
    val effectiveInvocationsThreshold =
      conf.getConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_RULES_EFFECTIVE_INVOCATIONS_THRESHOLD)
    // Converts the conf value from milliseconds to nanoseconds; for example, 5 ms gives 5,000,000
    // ns.
    val timeThresholdNs = {
      conf.getConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_RULES_TIME_THRESHOLD_MS) * 1000L * 1000L
    }
    // A rule is kept if it meets either threshold. With thresholds of 1 effective invocation and 5
    // ms, a rule with 0 effective invocations and 7 ms is kept, while one with 0 and 2 ms is
    // dropped.
    val ruleStats = qeTracker.rulesWithPhase.filter { r =>
      r._2.numEffectiveInvocations >= effectiveInvocationsThreshold ||
        r._2.totalTimeNs >= timeThresholdNs
    }.toSeq.map { case ((name, phase), summary) =>
      RuleSummary(
        "", // Don't log individual rule names separately
        ruleNameToRuleHashId(name),
        phase,
        summary.totalTimeNs,
        summary.numInvocations,
        summary.numEffectiveInvocations)
    }
    // Feature ids come from the tracker's sets, so the set's iteration order decides their order
    // in the sequence.
    val effectiveFeatures = qeTracker.effectiveFeatures.toSeq.map { id =>
      QueryProfile.Feature(id.toLong)
    }
    val couldBeEffectiveFeatures = qeTracker.couldBeEffectiveFeatures.toSeq.map { id =>
      QueryProfile.Feature(id.toLong)
    }
    // Tracker metrics of any other type match neither collect and are not logged.
    val numericMetrics = qeTracker.metrics.values.toSeq.collect {
      case m: catalyst.NumericMetric =>
        QueryProfile.NumericMetric(m.key, m.count, m.sum, m.max)
    }
    val stringMetrics = qeTracker.metrics.values.toSeq.collect {
      case m: catalyst.StringPropertyMetric =>
        QueryProfile.StringMetric(m.key, m.count, m.values.asScala.toSeq.map {
          case (value, count) =>
            QueryProfile.StringMetricValue(
              value,
              count)
        })
    }
    QueryMetrics(
      params.event.timeUnixMs - params.timeSubmittedUnixMs,
      Some(params.totalExecutorRunTimeMs),
      Some(params.totalExecutorCpuTimeNs),
      parsingTimeNs = getPhaseDurationNs(PARSING),
      analysisTimeNs = getPhaseDurationNs(ANALYSIS),
      optimizationTimeNs = getPhaseDurationNs(OPTIMIZATION),
      physicalPlanningTimeNs = getPhaseDurationNs(PLANNING),
      replanningTimeNs = getPhaseDurationNs(REPLANNING),
      topRules = qeTracker.topRulesByTime(3).map { case (name, summary) =>
        // The top three rules by time keep a shortened name but carry no phase, so the phase is
        // UNKNOWN.
        RuleSummary(shortenRuleName(name),
          ruleNameToRuleHashId(name),
          UNKNOWN,
          summary.totalTimeNs,
          summary.numInvocations,
          summary.numEffectiveInvocations)
      },
      ruleStats = ruleStats,
      effectiveFeatures = effectiveFeatures,
      couldBeEffectiveFeatures = couldBeEffectiveFeatures,
      numericMetrics = numericMetrics,
      stringMetrics = stringMetrics)
  }

  /**
   * Build the QueryProfile data from the parameters that we collected from a query execution.
   */
  def fromLiveExecution(params: SQLUsageLogging.QueryProfileBuildParams): QueryProfile = {
    // Metrics are read from the tracker before the plan is tagged, and they do not depend on the
    // tags.
    val metrics = queryMetricsFromLiveExecution(params)
    val stageData = params.stageData.map { sd =>
      // Rebuilds task metrics from the stage-level totals, with zeros for every field the stage
      // data does not carry. It is used when the stage has no metrics object.
      val fallbackMetrics = TaskMetrics(
        executorDeserializeTime = 0,
        executorDeserializeCpuTime = 0,
        executorRunTime = sd.executorRunTime,
        executorCpuTime = sd.executorCpuTime,
        resultSize = 0,
        jvmGcTime = 0,
        resultSerializationTime = 0,
        memoryBytesSpilled = sd.memoryBytesSpilled,
        diskBytesSpilled = sd.diskBytesSpilled,
        peakExecutionMemory = 0,
        inputMetrics = TaskMetrics.InputMetrics(
          bytesRead = sd.inputBytes,
          recordsRead = sd.inputRecords),
        outputMetrics = TaskMetrics.OutputMetrics(
          bytesWritten = sd.outputBytes,
          recordsWritten = sd.outputRecords),
        shuffleReadMetrics = TaskMetrics.ShuffleReadMetrics(
          remoteBlocksFetched = 0,
          localBlocksFetched = 0,
          fetchWaitTime = 0,
          remoteBytesRead = 0,
          remoteBytesReadToDisk = 0,
          localBytesRead = 0,
          recordsRead = sd.shuffleReadRecords,
          bytesRead = sd.shuffleReadBytes),
        shuffleWriteMetrics = TaskMetrics.ShuffleWriteMetrics(
          bytesWritten = sd.shuffleWriteBytes,
          writeTime = 0,
          recordsWritten = sd.shuffleWriteRecords))

      // The stage's own metrics are used over the fallback when present; the successful-task
      // metrics below follow the same rule.
      val taskMetrics = sd.metrics
        .map(TaskMetrics.fromApi).getOrElse(fallbackMetrics)

      val successfulTaskMetrics = sd.successfulMetrics
        .map(TaskMetrics.fromApi).getOrElse(fallbackMetrics)

      // When sampling is enabled, params.taskSamples must hold an entry for each (stageId,
      // attemptId) in stageData, because it is read with apply, which throws on a missing key.
      val taskSamples = if (params.event.conf.getConf(
        DatabricksSQLConf.QUERY_PROFILE_LOGGING_TASK_SAMPLING_ENABLED)) {
        params.taskSamples((sd.stageId, sd.attemptId)).map { ts =>
          StageData.TaskSample(ts.bucketSize, ts.totalDuration, TaskData.fromApi(ts.task))
        }
      } else {
        Seq.empty
      }

      StageData(
        status = sd.status,
        stageId = sd.stageId,
        attemptId = sd.attemptId,
        numTasks = sd.numTasks,
        numActiveTasks = sd.numActiveTasks,
        numCompleteTasks = sd.numCompleteTasks,
        numFailedTasks = sd.numFailedTasks,
        numKilledTasks = sd.numKilledTasks,
        numCompletedIndices = sd.numCompletedIndices,
        submissionTime = sd.submissionTime,
        firstTaskLaunchedTime = sd.firstTaskLaunchedTime,
        completionTime = sd.completionTime,
        failureReason = sd.failureReason,
        metrics = taskMetrics,
        successfulMetrics = successfulTaskMetrics,
        name = sd.name,
        description = sd.description,
        details = sd.details,
        schedulingPool = sd.schedulingPool,
        taskSamples = taskSamples)
    }

    val execution = params.event.qe
    // Only an incremental, micro-batch execution yields a streaming context, and isStreaming below
    // is derived from whether it is defined.
    val streamingContext = execution match {
      case i: IncrementalExecution =>
        Some(QueryProfile.StreamingContext(
          i.checkpointLocation,
          i.queryId,
          i.runId,
          i.currentBatchId))
      case _ => None // not a streaming query
    }

    // The outcome depends only on whether the event carries a failure.
    val outcome = if (params.event.failure.nonEmpty) {
      protobuf.QueryProfile.Outcome.FAILURE
    } else {
      protobuf.QueryProfile.Outcome.SUCCESS
    }

    // Signatures are computed only for successful queries with the signature conf on; otherwise
    // they are None.
    val querySignatures =
      if ((outcome == protobuf.QueryProfile.Outcome.SUCCESS) &&
        params.event.conf.getConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_QUERY_SIGNATURES)) {
        val analyzedPlan: LogicalPlan = params.event.qe.analyzed
        QuerySignatureGenerator.getQuerySignatures(analyzedPlan)
      } else None

    // The three steps below tag this same plan object, so its nodes carry the profiling tags after
    // this method returns.
    val executedPlan = params.event.qe.executedPlan

    // Aggregate the metric values and attach them to the plan.
    QueryProfile.attachMetricsToPlan(
      executedPlan,
      params.metricValues,
      params.taskSamples.flatMap { case (_, taskAttempts) => taskAttempts }.toSeq)

    // Stats are skipped for queries tagged DELTA_METADATA_QUERY, even when the conf is on.
    if (params.event.conf.getConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_STATS) &&
      !params.queryTags.contains(QueryTag.DELTA_METADATA_QUERY)) {
      // Attach the statistics of every plan node to the plan.
      QueryProfile.attachStatsToPlan(
        executedPlan
      )
    }

    // Tag every expression in the plan with a unique id.
    QueryProfile.attachExpressionIdsToPlan(
      executedPlan
    )

    // A failure to collect metadata does not fail the profile: it is logged and replaced by
    // metadata marked UNKNOWN_EXCEPTION.
    val queryMetadata = try {
      QueryMetadataExporter.collectQueryMetadata(params.event.qe)
    } catch {
      case NonFatal(error) =>
        logWarning(s"error while collecting query metadata. ", error)
        Some(protobuf.QueryMetadata.newBuilder()
          .setUnsupportedReason(protobuf.QueryMetadata.UnsupportedReason.UNKNOWN_EXCEPTION)
          .build())
    }
    // The completion time is the event time. The command context merges the extra and attribution
    // maps, with attribution values winning on duplicate keys, and then keeps only the allowlisted
    // keys. isAetherQuery keeps its default of None.
    QueryProfile(
      params.event.qplQueryId,
      params.event.qe.sparkSession.sparkContext.applicationId,
      params.event.executionId.toString,
      params.event.jobGroupId,
      params.event.parentExecutionId.map(_.toString),
      params.event.callSite,
      executedPlan,
      params.timeSubmittedUnixMs,
      params.event.timeUnixMs,
      metrics,
      querySignatures,
      params.event.commandContext.map(a => a.extraContext ++ a.attributionContext).getOrElse(Map())
        .filterKeys(COMMAND_CONTEXT_ALLOWLIST.contains),
      // Convert ExecutionEnv to protobuf.ExecutionEnv
      params.event.executionEnv.map(ExecutionEnvMarshaller.toProto),
      streamingContext.isDefined,
      streamingContext,
      params.event.failure.map(Utils.exceptionString),
      outcome,
      stageData,
      params.queryTags,
      params.event.qe.redactedSql,
      queryMetadata,
      isAetherEnabled = Some(params.event.conf.getConf(DatabricksSQLConf.AETHER_ENABLED))
    )
  }

  /**
   * Builds a name-keyed map from the tagged metric list; if two metrics share a display name, the
   * later one in the list wins.
   */
  private[logging] def getMetrics(plan: SparkPlan): Map[String, SQLMetric] = {
    plan.getTagValue(SparkPlan.PROFILING_SQL_METRICS_TAG)
      .map { metrics => metrics.map(m => m.name -> m).toMap }
      .getOrElse(Map.empty)
  }

  private[logging] def getMetricByName(plan: SparkPlan, name: String): Option[SQLMetric] = {
    getMetrics(plan).get(name)
  }

  /**
   * Returns None when the node was not tagged, for example when stats logging was off.
   */
  private[logging] def getStats(plan: SparkPlan): Option[Statistics] = {
    plan.getTagValue(SparkPlan.PROFILING_STATISTICS_TAG)
  }
}
