package org.apache.spark.sql.catalyst.plans

import org.apache.spark.sql.catalyst.plans.logical.Statistics

/**
 * Estimated statistics of a query plan node, computed once by [[computeStats]] and cached.
 */
trait QueryPlanStats[PlanType <: QueryPlan[PlanType]] {
  self: PlanType =>

  private var statsCache: Option[Statistics] = None

  /** Estimates the statistics of this node. */
  def computeStats(): Statistics

  /** The statistics of this node, computed on first use. */
  def stats: Statistics = statsCache.getOrElse {
    statsCache = Some(computeStats())
    statsCache.get
  }

  /** Drops the cached statistics, so the next [[stats]] computes them again. */
  def invalidateStatsCache(): Unit = {
    statsCache = None
  }
}
