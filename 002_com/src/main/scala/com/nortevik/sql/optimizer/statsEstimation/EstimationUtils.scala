package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{EstimationUtils => CatalystEstimationUtils}

/** Helpers of the runtime's statistics estimation, over logical and physical plans. */
object EstimationUtils {

  /** The smallest integer not below `bigDecimal`. */
  def ceil(bigDecimal: BigDecimal): BigInt = CatalystEstimationUtils.ceil(bigDecimal)
}
