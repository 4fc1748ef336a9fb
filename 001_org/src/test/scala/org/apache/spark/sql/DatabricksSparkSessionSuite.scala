/*
 * Builds a fresh local session through the start's getOrCreate and checks what comes with it: the
 * runtime's listeners on the context's listener bus, a Hadoop setting, a second session that
 * shares its state and runs queries, and a locality listener that bucketing does not add a second
 * time. Each test stops any active context before it starts and stops its session in a finally
 * block, so no two tests share a context or its listeners.
 */
package org.apache.spark.sql

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.PartitionedFile

import com.nortevik.sql.advice.AdvisorListener
import com.nortevik.sql.io.caching.{ParquetLocalityManager, RepeatedReadsEstimator}

class DatabricksSparkSessionSuite {

  @Test
  def theStartsSessionsShareTheirStateAndRunWithTheRuntimesListeners(): Unit = {
    // Stops any context another suite left active, so the counts below see only what this start
    // registers on a new context.
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(
      new SparkConf().setMaster("local[1]").set("spark.ui.enabled", "false"))
    try {
      // Exactly one of each is expected; a count of 2 would mean the start registered a listener
      // twice on the same context.
      assertEquals(1, spark.sparkContext.listenerBus.findListenersByClass[AdvisorListener]().size)
      assertEquals(1, spark.sparkContext.listenerBus
        .findListenersByClass[RepeatedReadsEstimator.type]().size)
      // Checked on the context's Hadoop configuration, where the start puts it.
      assertEquals("Hikari",
        spark.sparkContext.hadoopConfiguration.get("datanucleus.connectionPoolingType"))
      val other = spark.newSession()
      assertTrue(other.isInstanceOf[DatabricksSparkSession])
      // Same object, not an equal copy: both sessions read and write one shared state.
      assertSame(spark.sharedState, other.sharedState)
      // range(10) gives ids 0 to 9 and the filter keeps 5 through 9, so the new session plans and
      // runs a query end to end.
      assertEquals(Seq(5L, 6L, 7L, 8L, 9L),
        other.range(10).filter("id > 4").collect().map(_.longValue).toSeq)
    } finally {
      spark.stop()
    }
  }

  @Test
  def theStartRegistersTheLocalityListenerOnceForItsContext(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(
      new SparkConf().setMaster("local[1]").set("spark.ui.enabled", "false"))
    try {
      val sc = spark.sparkContext
      def registered: Int = sc.listenerBus
        .findListenersByClass[ParquetLocalityManager.LocalityManagerListener.type]().size
      assertEquals(1, registered)
      // Bucketing registers the listener on the context it is given, which already has it.
      ParquetLocalityManager.resetAssignmentsMap(useInMemoryMap = true)
      // One file, offset 0 and length 100; a second registration on the same context would raise
      // the count to 2.
      ParquetLocalityManager.bucketByHost(sc, Seq(PartitionedFile(
        InternalRow.empty, SparkPath.fromPathString("/t/part-0.parquet"), 0, 100)))
      assertEquals(1, registered)
    } finally {
      spark.stop()
    }
  }
}
