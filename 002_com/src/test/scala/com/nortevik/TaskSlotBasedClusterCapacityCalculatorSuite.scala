package com.nortevik

import java.util.concurrent.ConcurrentHashMap

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.{DatabricksSQLConf, SubmittedQueryInfo}

/**
 * Task-slot admission control on a local[4] cluster: the capacity is its four task slots, and a
 * running 8-task job fills them so that one more query does not fit.
 */
class TaskSlotBasedClusterCapacityCalculatorSuite {

  private def waitForLoad(calculator: ClusterCapacityCalculator, spark: SparkSession): Int = {
    val deadline = System.currentTimeMillis() + 20000
    var load = calculator.currentLoad(spark)
    while (load < 4 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100)
      load = calculator.currentLoad(spark)
    }
    load
  }

  @Test
  def runningTasksFillTheTaskSlots(): Unit = {
    val spark = SparkSession.builder()
      .master("local[4]")
      .appName("TaskSlotBasedClusterCapacityCalculatorSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.driver.host", "127.0.0.1")
      .getOrCreate()
    try {
      val queries = new ConcurrentHashMap[String, SubmittedQueryInfo]()
      queries.put("q1", SubmittedQueryInfo(started = true))
      queries.put("q2", SubmittedQueryInfo(started = true))
      val calculator = new TaskSlotBasedClusterCapacityCalculator(queries, spark.sparkContext)
      assertEquals(4, calculator.maxClusterCapacity(spark))
      assertEquals((true, 4, 0), calculator.hasCapacity(1, spark))

      val job = new Thread(() => {
        try {
          spark.sparkContext.parallelize(1 to 8, 8).foreach(_ => Thread.sleep(5000))
        } catch {
          case _: Exception => // cancelled at the end of the test
        }
      })
      job.start()
      assertTrue(waitForLoad(calculator, spark) >= 4)
      assertFalse(calculator.hasCapacity(1, spark)._1)

      // The same load read from the scheduler's task counts.
      spark.conf.set(
        DatabricksSQLConf.TASK_SLOT_BASED_QUERY_REJECTION_USE_TASK_SCHEDULER_STATS.key, "true")
      assertTrue(waitForLoad(calculator, spark) >= 4)
      assertTrue(calculator.shouldRejectHighCostQueryUnderHighLoad(spark))

      spark.sparkContext.cancelAllJobs()
      job.join()
    } finally {
      spark.stop()
    }
  }
}
