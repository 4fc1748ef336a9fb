package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{FilterEstimation => LogicalFilterEstimation}

/** Estimates the statistics and the selectivity of filters. */
object FilterEstimation {

  /** The estimation of a logical filter, from the statistics of its child. */
  def apply(plan: Filter): LogicalFilterEstimation = LogicalFilterEstimation(plan)
}
