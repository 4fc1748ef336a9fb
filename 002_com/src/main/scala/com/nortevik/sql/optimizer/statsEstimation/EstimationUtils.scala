package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap}
import org.apache.spark.sql.catalyst.plans.logical.ColumnStat
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{
  EstimationUtils => CatalystEstimationUtils}

/** Helpers of the runtime's statistics estimation, over logical and physical plans. */
object EstimationUtils {

  /** The smallest integer not below `bigDecimal`. */
  def ceil(bigDecimal: BigDecimal): BigInt = CatalystEstimationUtils.ceil(bigDecimal)

  /** The size in bytes of `outputRowCount` rows of `attributes`, by their column stats. */
  def getOutputSize(
      attributes: Seq[Attribute],
      outputRowCount: BigInt,
      attrStats: AttributeMap[ColumnStat] = AttributeMap(Nil)): BigInt =
    CatalystEstimationUtils.getOutputSize(attributes, outputRowCount, attrStats)
}
