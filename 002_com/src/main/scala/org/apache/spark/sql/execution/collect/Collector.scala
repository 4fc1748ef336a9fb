package org.apache.spark.sql.execution.collect

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.util.SizeEstimator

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

  /**
   * Collects the rows of `plan` to the driver, as `CollectLimitExec` does: with a limit of 0 or
   * more, the first `limit` rows of which the first `numRowsToSkip` are dropped; with -1, all
   * rows after the first `numRowsToSkip`.
   */
  def collect(plan: SparkPlan, limit: Int, numRowsToSkip: Int): InternalRowSparkResult = {
    val rows = if (limit >= 0) {
      plan.executeTake(limit).drop(numRowsToSkip)
    } else {
      plan.executeCollect().drop(numRowsToSkip)
    }
    val dataSize = rows.iterator.map {
      case unsafe: UnsafeRow => unsafe.getSizeInBytes.toLong
      case row: InternalRow => SizeEstimator.estimate(row)
    }.sum
    new CollectedInternalRowSparkResult(rows, dataSize)
  }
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
