/*
 * Defines the capacity checks used for admission control: a cluster maximum, the current load, the
 * cost of one query and a high-load test.
 */
package com.nortevik

import org.apache.spark.sql.SparkSession

trait ClusterCapacityCalculator {
  def maxClusterCapacity(sparkSession: SparkSession): Int
  /**
   * The tuple holds whether the required load fits, then the total capacity, then the current
   * load.
   */
  def hasCapacity(required: Int, sparkSession: SparkSession): (Boolean, Int, Int)
  def requiredCapacity: Int
  def currentLoad(sparkSession: SparkSession): Int
  def shouldRejectHighCostQueryUnderHighLoad(sparkSession: SparkSession): Boolean
}
