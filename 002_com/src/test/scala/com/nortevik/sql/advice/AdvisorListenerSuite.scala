package com.nortevik.sql.advice

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.ui.SparkListenerSQLExecutionStart

/**
 * The listener sees a start event after the execution it tells of may have ended; such an
 * execution gets no advisors and is not tracked.
 */
class AdvisorListenerSuite {

  @Test
  def startOfAnEndedExecutionGetsNoAdvisors(): Unit = {
    val event = SparkListenerSQLExecutionStart(
      Long.MaxValue, None, "collect", "", "", null, 0L, Map.empty)
    assertEquals(Nil, RangeJoinGeneratorAdvisor.create(event))
    new AdvisorListener(null).onOtherEvent(event)
  }
}
