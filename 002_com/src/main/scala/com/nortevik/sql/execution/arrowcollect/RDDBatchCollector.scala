/*
 * Collects an RDD of batched results into a result builder under optional row and byte limits.
 * collect calls runSparkJobs, which picks a partition schedule, runs one Spark job per partition
 * set with limitRows trimming each task's batches, and feeds every task's array to the builder
 * through handlePartitionBatches. The builder's running totals are the shared state that the
 * schedules read to stop and to size the next set. Per-job metrics are then recorded as an event,
 * and a failure discards the builder instead of finalizing it.
 */
package com.nortevik.sql.execution.arrowcollect

import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.spark.util.TagDefinition
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.spark.util.MetricDefinitions.EVENT_SPARK_COLLECT
import com.nortevik.spark.util.TagDefinitions._
import org.apache.spark.TaskContext
import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.PredicateHelper
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.collect.{Collector, CollectorJobIterMetric, CollectorMetric}
import org.apache.spark.sql.internal.SQLConf

class RDDBatchCollector[T <: BatchedResult, R <: _root_.org.apache.spark.SparkResult[T]](
    conf: SQLConf,
    resultBuilder: SparkResultBuilder[T, R],
    rdd: RDD[T],
    limit: Int,
    byteLimit: Option[Long],
    plan: SparkPlan)
    (implicit kt: ClassTag[T]) extends PredicateHelper with DatabricksLogging {

  /** Callback for writing individual task results to the driver-local collector. */
  def handlePartitionBatches(startingPartition: Int)(
    taskNumber: Int,
    taskResult: Array[T])(
      implicit kt: ClassTag[T]): Unit = {
    // taskNumber indexes the task within the current job's partition set, so adding that set's
    // first partition gives the absolute partition, e.g. start 4, task 2 gives 6.
    val p = startingPartition + taskNumber
    resultBuilder.addResults(p)(taskResult)
  }

  private def totalRowsCollected = resultBuilder.getTotalRowsCollected

  // The schedules extrapolate from the builder's totals, so the builder must start empty.
  assert(totalRowsCollected == 0)

  // Stops reading batches once the row limit is reached.
  // Returns all batches if the row limit is negative.
  private val limitRows: (TaskContext, Iterator[T]) => Array[T] = {
    // Local copies, so that the closure does not capture this collector.
    val _limit = limit
    val _kt = kt
    (_: TaskContext, batches: Iterator[T]) => {
      if (_limit >= 0) {
        val limitedResults = new ArrayBuffer[T]()
        var count = 0
        // The batch that crosses the limit is kept whole, so a task may overshoot: limit 100 with
        // 60-row batches returns 120 rows.
        while (count < _limit && batches.hasNext) {
          val batch = batches.next()
          limitedResults.append(batch)
          count += batch.rowCount
        }
        limitedResults.toArray(_kt)
      } else {
        batches.toArray(_kt)
      }
    }
  }

  private def runSparkJobs(): Unit = {
    val perfPack = conf.getConf(SUPPORT_INITIAL_NUM_PARTITION_WHEN_SELECTIVE)
    val isSelective = isSelectivePlan(plan)
    val totalParts = rdd.partitions.length
    val schedule = getLimitingSchedule(perfPack, isSelective)
    // An anonymous class, used to find the enclosing class and method names.
    val clazz = new Object() {}.getClass
    val identifierTags: Map[TagDefinition, String] = Map(
      TAG_SPARK_APPLICATION_ID -> SparkContext.getApplicationId.orNull,
      TAG_SPARK_EXECUTION_ID -> SparkContext.getExecutionId(rdd.sparkContext).orNull,
      TAG_SPARK_RDD_ID -> rdd.id.toString,
      TAG_CLASS_NAME -> clazz.getEnclosingClass.getName,
      TAG_METHOD_NAME -> clazz.getEnclosingMethod.getName
    )
    val jobIterMetrics = ArrayBuffer[CollectorJobIterMetric]()
    var partsScanned = 0
    // hasNext runs after the previous job has filled the builder, so the limit check and the next
    // set's size see fresh totals.
    for (PartitionSet(partitions) <- schedule) {
      val previousTotalRowsCollected = totalRowsCollected
      val jobStartTime = System.nanoTime()
      rdd.sparkContext.runJobInternal(
        rdd,
        limitRows,
        partitions,
        handlePartitionBatches(partsScanned))
      val jobFinishTime = System.nanoTime()
      // The incremental schedules hand out consecutive ranges from offset zero, so this sum is the
      // first partition of the next set.
      partsScanned += partitions.size
      // Rows this job added, and elapsed nanoseconds divided by one million, giving whole
      // milliseconds.
      jobIterMetrics += new CollectorJobIterMetric(
        partitions.size,
        totalRowsCollected - previousTotalRowsCollected,
        (jobFinishTime - jobStartTime) / (1000 * 1000)
      )
    }
    val metrics = new CollectorMetric(
      perfPack,
      isSelective,
      limit,
      totalParts,
      jobIterMetrics.size,
      jobIterMetrics
    )
    recordEvent(
      EVENT_SPARK_COLLECT,
      additionalTags = identifierTags,
      blob = Collector.objectMapper.writeValueAsString(metrics),
      trimBlob = false)
  }

  private def getLimitingSchedule(
      perfPack: Boolean,
      isSelective: Boolean): IncrementalCollectSchedule = {
    // The selective initial count applies only when both the config flag and the plan's
    // selectivity hold.
    val initialCount = if (perfPack && isSelective) {
      conf.getConf(LIMIT_INITIAL_NUM_PARTITIONS_WHEN_SELECTIVE)
    } else {
      conf.limitInitialNumPartitions
    }
    (limit, byteLimit) match {
      // A row limit of -1 with no byte limit means one unlimited pass.
      case (-1, None) =>
        // Unlimited collect, for both the row and byte limits.
        new SingleExecutionSchedule(rdd, resultBuilder)
      // Matches every other row value with no byte limit, so this case must follow the -1 case.
      case (rowLimit, None) =>
        // Static row limit: collect this many rows.
        new IncrementalLimitSchedule(rdd, resultBuilder, rowLimit, initialCount)
      case (-1, Some(byteLimit)) =>
        new IncrementalByteLimitSchedule(rdd, resultBuilder, byteLimit, initialCount)
      case (rowLimit, Some(byteLimit)) =>
        new IncrementalRowByteLimitSchedule(
          rdd, resultBuilder, rowLimit, byteLimit, initialCount)
      case other =>
        throw new IllegalArgumentException(s"Unexpected argument: $other")
    }
  }

  /**
   * Checks each operator and every node beneath it for a logical Filter link whose condition is
   * likely selective.
   */
  private def isSelectivePlan(plan: SparkPlan): Boolean = {
    // A plan is selective if any operator links to a logical Filter with a likely
    // selective condition.
    plan.exists { sparkPlan =>
      sparkPlan.exists { child =>
        child.logicalLink
          .exists {
            case f: Filter => isLikelySelective(f.condition)
            case _ => false
          }
      }
    }
  }

  def collect(): R = {
    // Stays true unless finalizeResults returns, so a failing job or finalization discards the
    // partial results while the exception still propagates.
    var failed = true
    try {
      runSparkJobs()
      val sparkresult = resultBuilder.finalizeResults()
      failed = false
      sparkresult
    } finally {
      if (failed) {
        resultBuilder.discard()
      }
    }
  }
}
