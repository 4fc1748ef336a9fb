package org.apache.spark.sql.catalyst.optimizer

import scala.annotation.tailrec

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.{Expression, PredicateHelper}
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, Filter, Join, LeafNode, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.trees.TreePatternBits
import org.apache.spark.sql.internal.SQLConf

/**
 * Decides, for runtime filter injection, whether a runtime filter built from the creation side
 * of a join is worth applying on its application side.
 */
trait RuntimeFilterInjectionCriteria extends PredicateHelper with JoinSelectionHelper
  with Logging {

  /** Whether a plan with these tree patterns may hold a join that qualifies. */
  def shouldApply(patterns: TreePatternBits): Boolean

  /**
   * Whether a runtime filter on `applicationSideExp`, built from `creationSide`, should be
   * injected into `applicationSide` of `join`. With `tracingEnabled`, the reasons are logged.
   */
  def satisfyRequirements(
      join: Join,
      creationSide: LogicalPlan,
      applicationSide: LogicalPlan,
      applicationSideExp: Expression,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean

  /**
   * Whether the plan is a leaf under deterministic projects and filters, one of which has a
   * likely selective condition.
   */
  protected def isSelectiveFilterOverLeaf(plan: LogicalPlan): Boolean = {
    @tailrec
    def isSelective(p: LogicalPlan, hasSelectiveFilter: Boolean): Boolean = p match {
      case Project(projectList, child) if projectList.forall(_.deterministic) =>
        isSelective(child, hasSelectiveFilter)
      case Filter(condition, child) if condition.deterministic =>
        isSelective(child, hasSelectiveFilter || isLikelySelective(condition))
      case _: LeafNode => hasSelectiveFilter
      case _ => false
    }
    isSelective(plan, hasSelectiveFilter = false)
  }

  /** The estimated size in bytes of the largest leaf (scan) of the plan; 0 when it has none. */
  protected def maxScanByteSize(plan: LogicalPlan, conf: SQLConf): BigInt = {
    val sizes = plan.collectLeaves().map(_.stats.sizeInBytes)
    if (sizes.isEmpty) BigInt(0) else sizes.max
  }

  /** Whether the plan probably shuffles: it holds a join or an aggregate. */
  protected def probablyHasShuffle(plan: LogicalPlan, conf: SQLConf): Boolean = {
    plan.exists {
      case _: Join | _: Aggregate => true
      case _ => false
    }
  }

  /** Logs a decision step of the criteria, indented by `paddingLevel`, when tracing. */
  def bloomFilterTrace(
      message: => String, tracingEnabled: Boolean, paddingLevel: Int = 0): Unit = {
    if (tracingEnabled) {
      logInfo(("  " * paddingLevel) + message)
    }
  }
}
