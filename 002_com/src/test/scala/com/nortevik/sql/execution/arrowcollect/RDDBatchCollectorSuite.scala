package com.nortevik.sql.execution.arrowcollect

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * A collect with a row limit runs jobs over growing ranges of partitions and stops once the
 * limit is met.
 */
class RDDBatchCollectorSuite {

  @Test
  def limitedCollectStopsBeforeScanningEveryPartition(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    try {
      val sc = spark.sparkContext
      val partitionsComputed = sc.longAccumulator("partitionsComputed")
      // One single-row batch per partition, 100 partitions.
      val rdd = sc.parallelize(0 until 100, 100).mapPartitions { rows =>
        partitionsComputed.add(1)
        rows.map(i => StringValuesRowBatch(1, 1L, 1L, Seq(Seq(i.toString))))
      }
      val plan = spark.range(1).queryExecution.executedPlan
      val builder = new InMemoryInlinedResultBuilder[StringValuesRowBatch](100, Some(10))

      val result = new RDDBatchCollector(
        spark.sessionState.conf, builder, rdd, 10, None, plan).collect()

      assertTrue(result.length >= 10)
      assertTrue(partitionsComputed.value < 100)
      // Batches come back in partition order.
      assertEquals(
        (0 until 10).map(_.toString), result.toArray.take(10).map(_.batch.head.head).toSeq)
    } finally {
      spark.stop()
    }
  }
}
