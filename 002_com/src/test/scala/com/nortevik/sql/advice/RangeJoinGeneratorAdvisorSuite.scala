package com.nortevik.sql.advice

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.spark.advice.RangeJoinGeneratorExplosionAdvice

import org.apache.spark.scheduler.AccumulableInfo

/**
 * The range-join advisor gives its advice once, when the generator's output grows past the row
 * threshold and explodes its input by more than the explosion threshold.
 */
class RangeJoinGeneratorAdvisorSuite {

  private def update(tracker: MetricTracker, taskId: Long, value: Long): Unit =
    tracker.processUpdate(taskId,
      AccumulableInfo(tracker.metricId, None, Some(value), None, internal = false,
        countFailedValues = false), taskFinished = false)

  @Test
  def explosionGivesAdviceOnce(): Unit = {
    val input = MetricTracker(1L, 0L, deleteFinishedTasksValues = true)
    val output = MetricTracker(2L, 0L, deleteFinishedTasksValues = true)
    update(input, 1L, 10L)
    // Task updates are cumulative: the second report of the task replaces its first.
    update(output, 1L, 100L)
    update(output, 1L, 5000L)
    assertEquals(5000L, output.value)

    val advisor = RangeJoinGeneratorAdvisor(input, output, 1000L, 100.0)
    assertEquals(Seq(RangeJoinGeneratorExplosionAdvice(10L, 5000L)), advisor.generateAdvice())
    assertEquals(Nil, advisor.generateAdvice())
  }

  @Test
  def noAdviceBelowTheExplosionThreshold(): Unit = {
    val input = MetricTracker(1L, 0L, deleteFinishedTasksValues = true)
    val output = MetricTracker(2L, 0L, deleteFinishedTasksValues = true)
    update(input, 1L, 1000L)
    update(output, 1L, 5000L)
    val advisor = RangeJoinGeneratorAdvisor(input, output, 1000L, 100.0)
    assertEquals(Nil, advisor.generateAdvice())
    // The next check waits until the output passes twice the threshold, then explodes.
    update(input, 2L, 0L)
    update(output, 2L, 200000L)
    assertEquals(1, advisor.generateAdvice().size)
  }
}
