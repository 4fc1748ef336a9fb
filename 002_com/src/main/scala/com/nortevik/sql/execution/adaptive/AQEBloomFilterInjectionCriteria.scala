/*
 * Decides, during adaptive execution, whether a bloom filter built from one join side (the
 * creation side) should be injected on the other (the application side), judged from runtime
 * statistics of materialized query stages. satisfyRequirements is the entry point. It first runs
 * gate checks on config, key type, expression lineage and application-side scan size, then accepts
 * if either a broadcast-style or a shuffle-join-style set of conditions holds. Each private helper
 * compares one runtime size or row-count measure against a config threshold and, when tracing is
 * on, emits a trace line with its decision.
 */
package com.nortevik.sql.execution.adaptive

import com.nortevik.photon.PhotonMetrics
import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.optimizer.RuntimeFilterInjectionCriteria
import org.apache.spark.sql.catalyst.planning.NodeWithOnlyDeterministicProjectAndFilter
import org.apache.spark.sql.catalyst.plans.logical.{Join, LogicalPlan}
import org.apache.spark.sql.execution.adaptive.LogicalQueryStage
import org.apache.spark.sql.catalyst.trees.{TreePattern, TreePatternEdge}
import org.apache.spark.sql.catalyst.trees.TreePatternBits
import org.apache.spark.sql.execution.DataSourceScanExec
import org.apache.spark.sql.execution.{DataSourceScanExecEdge => DataSourceScanExec}
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.adaptive.QueryStageExec
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.BooleanType
import org.apache.spark.util.{UtilsEdge => Utils}

object AQEBloomFilterInjectionCriteria extends RuntimeFilterInjectionCriteria {

  /**
   * Plans whose pattern bits lack LOGICAL_RELATION_QUALIFY_BLOOM_FILTER are skipped before any of
   * the costlier checks below run.
   */
  override def shouldApply(patterns: TreePatternBits): Boolean = {
    patterns.containsPattern(TreePatternEdge.LOGICAL_RELATION_QUALIFY_BLOOM_FILTER)
  }

  /**
   * Returns whether cancelling the inner query stage of `filterApplicationSide` is beneficial.
   */
  private def cancellationIsBeneficial(filterApplicationSide: LogicalPlan, conf: SQLConf): Boolean = {
    // Only a query stage wrapped in nothing but deterministic projects and filters can qualify;
    // any other shape returns false. Outside tests, the stage must also be judged worth cancelling
    // for dynamic filters.
    filterApplicationSide match {
      case NodeWithOnlyDeterministicProjectAndFilter(stage: LogicalQueryStage) =>
        // In tests, it is enough that the stage can be cancelled.
        (Utils.isTesting &&
          AdaptiveCancelShuffleHelper.canCancelShuffle(stage)) ||
          (AdaptiveCancelShuffleHelper.canCancelShuffle(stage) && AdaptiveCancelShuffleHelper
            .cancellingShuffleIsBeneficialForDynamicFilters(stage, conf))
      case _ =>
        false
    }
  }

  private def satisfyApplicationSideCreationSideByteSizeRatioRequirement(
      filterCreationSidePlan: LogicalPlan,
      filterApplicationSidePlan: LogicalPlan,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean = {
    // Both sizes become doubles so the ratio threshold can be fractional. The application side is
    // measured by its largest scan, not its plan statistics.
    val filterCreationSideByteSize =
      filterCreationSidePlan.stats.sizeInBytes.toDouble
    val filterApplicationSideByteSize =
      maxScanByteSize(filterApplicationSidePlan, conf).toDouble
    val threshold = conf.getConf(
      DatabricksSQLConf
        .AdaptiveExecution
        .ADAPTIVE_SHUFFLE_JOIN_BLOOM_FILTER_APPLICATION_SIDE_TO_CREATION_SIDE_SIZE_RATIO)
    val thresholdSatisfies =
      // Strict comparison: with a creation side of 10 MB and a ratio of 10, the largest scan must
      // exceed 100 MB, and exactly 100 MB fails.
      filterApplicationSideByteSize > threshold * filterCreationSideByteSize
    bloomFilterTrace(s"satisfyApplicationSideCreationSideByteSizeRatioRequirement: " +
      s"(AQE), filterCreationSideByteSize = $filterCreationSideByteSize, " +
      s"filterApplicationSideByteSize = $filterApplicationSideByteSize, " +
      s"Conf Threshold = $threshold, " +
      s"Decision = $thresholdSatisfies", tracingEnabled, paddingLevel = 2)
    thresholdSatisfies
  }

  private def satisfyCreationSideByteSizeRequirement(
      filterCreationSidePlan: LogicalPlan,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean = {
    val adaptiveCreationSideSizeThreshold = conf.getConf(
      DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_RUNTIME_BLOOM_FILTER_CREATION_SIDE_THRESHOLD)
    val thresholdSatisfies =
      // Inclusive bound: a creation side exactly at the threshold still passes.
      filterCreationSidePlan.stats.sizeInBytes <= BigInt(adaptiveCreationSideSizeThreshold)
    bloomFilterTrace(s"satisfyCreationSideByteSizeRequirement (AQE): " +
      s"filterCreationSidePlan.stats.sizeInBytes = ${filterCreationSidePlan.stats.sizeInBytes}, " +
      s"threshold = $adaptiveCreationSideSizeThreshold, " +
      s"Decision  = $thresholdSatisfies", tracingEnabled, paddingLevel = 2)
    thresholdSatisfies
  }

  private def satisfyApplicationSideByteSizeRequirement(
      filterApplicationSide: LogicalPlan,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean = {
    val maxScanSize = maxScanByteSize(filterApplicationSide, conf)
    val threshold = conf.getConf(
      DatabricksSQLConf
        .AdaptiveExecution
        .ADAPTIVE_RUNTIME_BLOOM_FILTER_APPLICATION_SIDE_THRESHOLD)
    // Inclusive bound on the largest application-side scan, so a scan exactly at the threshold
    // passes.
    val thresholdSatisfies = maxScanSize >= BigInt(threshold)
    bloomFilterTrace(s"satisfyApplicationSideByteSizeRequirement (AQE): " +
      s"maxScanByteSize = $maxScanSize, " +
      s"threshold = $threshold, " +
      s"Decision  = $thresholdSatisfies", tracingEnabled, paddingLevel = 2)
    thresholdSatisfies
  }

  /**
   * This function estimates the selectivity by trying to extract the row count at the leaf
   * nodes of the physical plan of the stage, and then comparing it in comparison to the stage's
   * final row count.
   */
  private def hasSelectiveFilterPerRuntimeStats(
      plan: LogicalPlan, conf: SQLConf, tracingEnabled: Boolean): Boolean = {
    plan match {
      // Only stages whose plan has a filter or join, has no aggregation, and has a known row count
      // are assessed. Any other plan returns false.
      case NodeWithOnlyDeterministicProjectAndFilter(stage: LogicalQueryStage) if
      stage.logicalPlan.containsAnyPattern(TreePattern.FILTER, TreePattern.JOIN) &&
        !stage.logicalPlan.containsAnyPattern(
          TreePattern.AGGREGATE, TreePattern.AGGREGATE_EXPRESSION) &&
        stage.stats.rowCount.isDefined =>
        val stageOutputRowCount = stage.stats.rowCount.get
        // The assert fails if the stage's physical plan holds no QueryStageExec. Otherwise the
        // leaves of that stage's plan supply the input row counts.
        val queryStage = stage.physicalPlan.collectFirst { case q: QueryStageExec => q }
        assert(queryStage.isDefined)
        val leaves = queryStage.get.plan.collectLeaves()
        val dataSourceRowCounts = leaves.collect {
          case n: DataSourceScanExec =>
            // The Parquet rows-scanned metric is preferred, then the output-rows metric. A scan
            // with neither contributes 0, which can never raise the maximum.
            if (n.metrics.contains(PhotonMetrics.ParquetScan.numRowsScannedKey)) {
              n.metrics(PhotonMetrics.ParquetScan.numRowsScannedKey).value
            } else if (n.metrics.contains(DataSourceScanExec.numOutputRowsKey)) {
              n.longMetric(DataSourceScanExec.numOutputRowsKey).value
            } else {
              0L
            }
        }
        // Leaves that are earlier query stages add their row counts only when those counts are
        // known.
        val stageRowCounts = leaves.collect {
          case n: QueryStageExec if n.stats.rowCount.isDefined => n.stats.rowCount.get.toLong
        }
        val rowCounts = dataSourceRowCounts ++ stageRowCounts
        // No scan or stage leaf at all means selectivity cannot be estimated, so the answer is
        // false.
        if (rowCounts.isEmpty) {
          bloomFilterTrace(s"hasSelectiveFilterPerRuntimeStats (AQE): " +
            s" RowCounts.isEmpty; Decision = false; plan = $plan", tracingEnabled, paddingLevel = 2)
          false
        } else {
          val leafMaxRowCount = rowCounts.max
          val threshold = conf.getConf(
            DatabricksSQLConf
              .AdaptiveExecution
              .ADAPTIVE_SHUFFLE_JOIN_BLOOM_FILTER_SELECTIVITY_THRESHOLD)
          val thresholdSatisfies =
            // Worked example: 1,000,000 leaf rows with a threshold of 0.5 gives 500,000. A stage
            // output of 200,000 counts as selective, while 600,000 does not.
            leafMaxRowCount * threshold > stageOutputRowCount.toDouble
          bloomFilterTrace(s"hasSelectiveFilterPerRuntimeStats (AQE): " +
            s"leafMaxRowCount = ${leafMaxRowCount.toDouble}, " +
            s"stageOutputRowCount = ${stageOutputRowCount.toDouble}, " +
            s"threshold = $threshold, " +
            s"Decision = $thresholdSatisfies", tracingEnabled, paddingLevel = 2)
          // This only adds a trace line for filters that did not reduce rows; it does not change
          // the decision.
          if (BigInt(leafMaxRowCount) >= stageOutputRowCount) {
            bloomFilterTrace(s"Left and stage output row count match for plan = $plan",
              tracingEnabled, paddingLevel = 3)
          }
          thresholdSatisfies
        }
      case _ => false
    }
  }

  override def satisfyRequirements(
      join: Join,
      creationSide: LogicalPlan,
      applicationSide: LogicalPlan,
      applicationSideExp: Expression,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean = {
    bloomFilterTrace("satisfyRequirements (AQE):", tracingEnabled, paddingLevel = 1)
    // The gates run in order, and the first one that fails returns false after logging why.
    if (!conf
          .getConf(DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_RUNTIME_FILTER_INJECTION)) {
      bloomFilterTrace(s"  spark.databricks.adaptive.bloomFilter.enabled " +
        s"is false => satisfyRequirements = false", tracingEnabled, paddingLevel = 1)

      false
    } else if (applicationSideExp.dataType == BooleanType) {
      bloomFilterTrace(
        s"applicationSideExp is boolean; satisfyRequirements = false ",
        tracingEnabled,
        paddingLevel = 1)
      false
    } else if (findExpressionAndTrackLineageDown(
                 applicationSideExp,
                 applicationSide).isEmpty) {
      bloomFilterTrace(
        s"Couldn't find application side expression " +
          s"origin => satisfyRequirements = false",
        tracingEnabled,
        paddingLevel = 1)
      false
    } else if (!satisfyApplicationSideByteSizeRequirement(
                 applicationSide,
                 conf,
                 tracingEnabled)) {
      bloomFilterTrace(
        s"satisfyApplicationSideByteSizeRequirement " +
          s"is false => satisfyRequirements=false",
        tracingEnabled,
        paddingLevel = 1)

      // Do not support this optimization when the scan size
      // of the application side is too small
      false
    } else {
      // This distinguishes a bare query stage, which is already running, from any other shape.
      val applicationSideIsNotStage = applicationSide match {
        case NodeWithOnlyDeterministicProjectAndFilter(_: LogicalQueryStage) => false
        case _ => true
      }
      val cancelStageIsBeneficial =
        cancellationIsBeneficial(applicationSide, conf)

      bloomFilterTrace(s"applicationSideIsNotStage = $applicationSideIsNotStage", tracingEnabled, 2)
      bloomFilterTrace(s"cancelStageIsBeneficial = $cancelStageIsBeneficial", tracingEnabled, 2)

      // Broadcast path: the creation side must be small and come from a materialized stage with a
      // selective filter. The application side must either be a non-stage that probably shuffles,
      // or be a stage whose cancellation pays off.
      val broadcastJoinRequirementsMet =
        satisfyCreationSideByteSizeRequirement(creationSide, conf, tracingEnabled) &&
          AdaptiveCancelShuffleHelper.hasMaterializedStageWithSelectiveFilter(creationSide) &&
          ((applicationSideIsNotStage &&
            probablyHasShuffle(applicationSide, conf)) ||
          cancelStageIsBeneficial)

      // Shuffle path: the config flag must be on, the join must not be plannable as a broadcast
      // hash join, and the creation side must be materialized. The size ratio and runtime
      // selectivity must also hold. Because && short-circuits, later helpers and their trace lines
      // run only when the earlier conditions pass.
      val shuffleJoinRequirementsMet =
        conf.getConf(DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_SHUFFLE_JOIN_BLOOM_FILTER) &&
        !canPlanAsBroadcastHashJoin(join, conf) &&
        AdaptiveCancelShuffleHelper.hasMaterializedStage(creationSide) &&
          satisfyApplicationSideCreationSideByteSizeRatioRequirement(
            creationSide,
            applicationSide,
            conf,
            tracingEnabled) &&
          hasSelectiveFilterPerRuntimeStats(creationSide, conf, tracingEnabled) &&
          (applicationSideIsNotStage || cancelStageIsBeneficial)

      bloomFilterTrace(s"  broadcastJoinRequirementsMet = $broadcastJoinRequirementsMet",
        tracingEnabled, paddingLevel = 1)
      bloomFilterTrace(s"  shuffleJoinRequirementsMet = $shuffleJoinRequirementsMet",
        tracingEnabled, paddingLevel = 1)
     // Either path is enough for the filter to be injected.
     broadcastJoinRequirementsMet || shuffleJoinRequirementsMet
    }
  }
}
