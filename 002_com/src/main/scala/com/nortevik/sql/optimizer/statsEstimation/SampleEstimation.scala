package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.plans.logical.Statistics

/** Estimates the statistics of a sample of rows. */
object SampleEstimation {

  /**
   * The share `upperBound - lowerBound` of the child's size and rows, at least 1 byte. Column
   * stats are dropped: the distribution of the sample is not known.
   */
  def estimate(childStats: Statistics, lowerBound: Double, upperBound: Double): Statistics = {
    val ratio = upperBound - lowerBound
    val sizeInBytes = EstimationUtils.ceil(BigDecimal(childStats.sizeInBytes) * ratio).max(1)
    val sampleRows = childStats.rowCount.map(c => EstimationUtils.ceil(BigDecimal(c) * ratio))
    Statistics(sizeInBytes, sampleRows, isRuntime = childStats.isRuntime)
  }
}
