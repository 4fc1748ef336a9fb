package org.apache.spark.sql.execution.collect

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import org.apache.spark.sql.execution.SparkPlan

/**
 * Collects the results of a physical plan to the driver.
 */
object Collector {

  /** Writes collect metrics as JSON for usage logging. */
  val objectMapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule)

  /**
   * Whether the plan's operator has its own `executeTake`, which takes rows without running a
   * job for each partition.
   */
  def overridesExecuteTake(plan: SparkPlan): Boolean =
    plan.getClass.getMethod("executeTake", classOf[Int]).getDeclaringClass != classOf[SparkPlan]

  /** Whether the plan's operator has its own `executeCollect`. */
  def overridesExecuteCollect(plan: SparkPlan): Boolean =
    plan.getClass.getMethod("executeCollect").getDeclaringClass != classOf[SparkPlan]
}

/**
 * Metrics of one Spark job of an incremental collect.
 *
 * @param numPartitions number of partitions the job ran on
 * @param numRows number of rows the job collected
 * @param durationMs how long the job took
 */
case class CollectorJobIterMetric(numPartitions: Int, numRows: Int, durationMs: Long)

/**
 * Metrics of a collect.
 *
 * @param initialNumPartitionsWhenSelective whether selective plans start from their own initial
 *                                          number of partitions
 * @param isSelective whether the plan has a likely selective filter
 * @param limit the row limit, or -1
 * @param totalPartitions number of partitions of the collected RDD
 * @param numJobs number of Spark jobs run
 * @param jobIterMetrics the metrics of each job
 */
case class CollectorMetric(
    initialNumPartitionsWhenSelective: Boolean,
    isSelective: Boolean,
    limit: Int,
    totalPartitions: Int,
    numJobs: Int,
    jobIterMetrics: Seq[CollectorJobIterMetric])
