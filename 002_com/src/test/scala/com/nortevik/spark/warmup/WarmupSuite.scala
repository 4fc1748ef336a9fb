/*
 * Checks the warm-up sequence in two ways. The first goes through the global Warmup object, whose
 * state starts NOT_STARTED and must reach FINISHED with a conf naming one known and one unknown
 * suite. The second goes through a ClusterWarmupUtils whose only suite runs three slow queries
 * under a 3s timeout. The companion object's queue records which slow queries began.
 */
package com.nortevik.spark.warmup

import java.util.concurrent.{CancellationException, ConcurrentLinkedQueue, ExecutionException,
  TimeUnit}

import scala.collection.JavaConverters._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{DataFrame, SparkSession, SQLContext}
import org.apache.spark.sql.functions.{col, udf}

/**
 * The warm-up sequence runs the suites the conf names in the background and reports its state;
 * once cancelled, a new sequence fails at once.
 */
class WarmupSuite {

  @Test
  def theNamedSuitesRunAndACancelledWarmupDoesNotStart(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("WarmupSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.databricks.aioa.warmup.independentQueriesSuite", "basic,unknown")
      .getOrCreate()
    try {
      // The warm-up state is global to the JVM, so this holds only if no warm-up ran earlier in
      // it.
      assertEquals(WarmupState.NOT_STARTED, Warmup.getWarmupState())
      Warmup.startWarmupSequence(spark).get(2, TimeUnit.MINUTES)
      assertEquals(WarmupState.FINISHED, Warmup.getWarmupState())
      assertTrue(Warmup.cleanupAfterWarmup(spark, WarmupState.Success) >= 0)

      // The cancel outlasts the finished run: the next start's future fails with
      // CancellationException instead of running the suites again.
      Warmup.cancelWarmup()
      val e = assertThrows(classOf[CancellationException],
        () => Warmup.startWarmupSequence(spark).get())
      assertEquals("Warmup cancelled before it's started", e.getMessage)
    } finally {
      spark.stop()
    }
  }

  @Test
  def aSuitePastItsTimeoutStartsNoMoreOfItsQueries(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("WarmupSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      spark.range(1).collect()
      // Each query records its number and then runs for ten seconds.
      val slow = udf { (i: Long) => WarmupSuite.started.add(i); Thread.sleep(10000); i }
      val utils = new ClusterWarmupUtils {
        override def availableWarmupQueries: Map[String, WarmupQuerySuiteProvider] =
          Map("slow" -> new WarmupQuerySuiteProvider {
            override def getWarmupQueries(sqlContext: SQLContext, conf: Map[String, String])
                : Seq[(String, DataFrame)] =
              (1L to 3L).map(i => s"q$i" -> sqlContext.range(i, i + 1).select(slow(col("id"))))
          })
      }
      // The first query sleeps 10 s, past the 3 s timeout, so the future fails; q2 and q3 must
      // never start.
      assertThrows(classOf[ExecutionException],
        () => utils.startWarmupSequence(spark, Map("slow" -> Map("timeout" -> "3s"))).get())
      // Gives a late query time to record itself before the queue is read.
      Thread.sleep(1500)
      assertEquals(List(1L), WarmupSuite.started.asScala.toList)
    } finally {
      spark.stop()
    }
  }
}

object WarmupSuite {
  /**
   * A concurrent queue, because the UDF adds to it from task threads while the test thread reads
   * it.
   */
  val started = new ConcurrentLinkedQueue[Long]()
}
