/*
 * Keeps scan nodes from cancelled shuffle query stages so that later scans reading the same data
 * can take over their reusable state. cacheScanNodesInCancelledStage fills two maps: batch scans
 * keyed by their Scan, and file scans keyed by a canonicalized logical plan with Bloom filter
 * checks removed. rewrite then replaces each matching new scan with a copy carrying the cached
 * state. Both maps belong to the rule instance, so stages must be cached on the same instance
 * before rewrite can match anything.
 */
package com.nortevik.sql.execution.adaptive

import scala.collection.mutable

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.REUSE_FILE_LISTING_IN_STAGE_CANCELLATION
import com.nortevik.sql.expressions.BlockBloomFilterMightContain
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.catalyst.expressions.{DynamicPruningExpression, Expression, Literal}
import org.apache.spark.sql.catalyst.optimizer.BooleanSimplification
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreePattern.FILTER
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.connector.read.Scan
import org.apache.spark.sql.execution.{FileSourceScanLike, InSubqueryExec, SparkPlan}
import org.apache.spark.sql.execution.FileSourceScanLikeReuseEdge._
import org.apache.spark.sql.execution.adaptive.{QueryStageExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.datasources.v2.BatchScanExec
import org.apache.spark.sql.execution.datasources.v2.BatchScanExecEdge._
import org.apache.spark.sql.execution.exchange.ReusedExchangeExec
import org.apache.spark.sql.types.BooleanType

/**
 * This rule reuses file listing from already cancelled Scan node.
 */
class CancelledScanNodeCache extends DatabricksEdgeRule[SparkPlan] {
  /**
   * Because Bloom filter checks are removed from the key, a scan whose plan differs only in such
   * checks still matches.
   */
  private val fileSourceScanCache = mutable.HashMap[LogicalPlan, FileSourceScanLike]()
  private val batchScanCache = mutable.HashMap[Scan, BatchScanExec]()

  override def isEnabled: Boolean =
    conf.getConf(REUSE_FILE_LISTING_IN_STAGE_CANCELLATION)

  override def rewrite(plan: SparkPlan): SparkPlan = {
    // When nothing has been cached yet, the plan is returned without walking the tree.
    if (fileSourceScanCache.isEmpty && batchScanCache.isEmpty) return plan

    plan.transform {
      case newScan: BatchScanExec if batchScanCache.contains(newScan.scan) =>
        newScan.copyReusableStatesFrom(batchScanCache(newScan.scan))
      case newScan: FileSourceScanLike if newScan.logicalLink.isDefined =>
        // The key is built exactly as when caching, so lookups and inserts agree.
        val planWithoutBloomFilter = removeConditionsIrrelevantToFileListing(newScan.logicalLink.get).canonicalized
        if(fileSourceScanCache.contains(planWithoutBloomFilter)) {
          newScan.copyReusableStatesFrom(fileSourceScanCache(planWithoutBloomFilter))
        } else {
          newScan
        }
    }
  }

  private def removeConditionsIrrelevantToFileListing(plan: LogicalPlan): LogicalPlan = {
    // Remove any Bloom filters from the Plan
    val planWithRemovedConditions = plan.transformDownWithPruning(_.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN)) {
      // Each BlockBloomFilterMightContain becomes true, so a condition `a > 1 AND bf(x)` becomes
      // `a > 1 AND true`, which BooleanSimplification later reduces to `a > 1`.
      case f@Filter(cond: Expression, _) if cond.containsPattern(BLOOM_FILTER_MIGHT_CONTAIN) =>
        val conditionWithoutBloomFilter = cond.transform {
          case _: BlockBloomFilterMightContain =>
            Literal.TrueLiteral
        }
        f.copy(condition = conditionWithoutBloomFilter)
    }

    // Simplification runs only when something was replaced; otherwise the input plan itself is
    // returned.
    if (!plan.fastEquals(planWithRemovedConditions)) {
      val planWithoutBloomFilterAndWithoutUnnecessaryBooleans =
        BooleanSimplification(planWithRemovedConditions).transformWithPruning(_.containsPattern(FILTER)) {
          // A filter whose condition is now literal true passes every row, so it is dropped, for
          // example one whose only condition was a Bloom filter check.
          case Filter(Literal(true, BooleanType), child) =>
            child
        }
      planWithoutBloomFilterAndWithoutUnnecessaryBooleans
    } else {
      plan
    }
  }

  def cacheScanNodesInCancelledStage(cancelledStage: QueryStageExec): Unit = cancelledStage match {
    case _: ShuffleQueryStageExec if conf.getConf(REUSE_FILE_LISTING_IN_STAGE_CANCELLATION) =>
      // A reused exchange is unwrapped so that the scans under its child are collected.
      val plan = cancelledStage.plan match {
        case re: ReusedExchangeExec =>
          re.child
        case _ =>
          cancelledStage.plan
      }

      plan.collect {
        case bScan: BatchScanExec => bScan
      }.foreach { bScan =>
        // A later cancelled stage with the same key overwrites the earlier entry.
        batchScanCache.put(bScan.scan, bScan)
      }

      plan.collect {
        case fScan: FileSourceScanLike if fScan.logicalLink.isDefined => fScan
      }.foreach { fScan =>
        fileSourceScanCache.put(removeConditionsIrrelevantToFileListing(fScan.logicalLink.get).canonicalized, fScan)
      }

    case _ => () // Only shuffle stages are cached
  }
}

object CancelledScanNodeCache {
  /** Removes dynamic pruning filter if there is no old dynamic pruning filter for same subquery */
  def removeNewDynamicPruningFilters(newFilters: Seq[Expression], oldFilters: Seq[Expression]): Seq[Expression] = {
    val oldDynamicPruningCreationPlans = oldFilters.collect {
      case DynamicPruningExpression(e: InSubqueryExec) => e.plan.canonicalized
    }.toSet

    // Filters that are not dynamic pruning filters are always kept. For example, new filters [p,
    // DPP(s1), DPP(s2)] checked against old filters [DPP(s1)] give [p, DPP(s1)].
    newFilters filter {
      case DynamicPruningExpression(e: InSubqueryExec) => oldDynamicPruningCreationPlans.contains(e.plan.canonicalized)
      case _ => true
    }
  }
}
