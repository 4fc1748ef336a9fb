package com.nortevik.sql.transaction.tahoe.fuzzer

import scala.util.Random

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

/**
 * Random workloads run on a table by concurrent transactions, stepped through their phases in a
 * planned order, and again one after the other, in a session of the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FuzzScenarioSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "FuzzScenarioSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def aSingleScenarioRunsInParallelAndSeriallyToTheSameTable(): Unit = {
    val scenario = FuzzScenario.runSingleScenario(spark, new Random(1))

    val metrics = scenario.recorder.getMetrics()
    assertEquals(scenario.workload.operations.size, metrics.totalOperations)
    assertTrue(metrics.succeededOperations > 0)
    assertEquals(
      scenario.workload.operations.size * 3, scenario.recorder.plannedPhaseSequence.size)
    assertTrue(metrics.totalTimeTakenMs >= 0)
  }
}
