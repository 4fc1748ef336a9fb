package com.nortevik.sql.execution.arrowcollect

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.qrc.CollectThroughResultCache

/**
 * The rows of a query with a LIMIT, fetched by the SQL gateway through the result cache, are
 * collected by jobs over growing ranges of partitions that stop once the limit is met.
 */
class RDDBatchCollectorSuite {

  @Test
  def aLimitedFetchStopsBeforeScanningEveryPartition(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    import spark.implicits._
    try {
      val partitionsComputed = spark.sparkContext.longAccumulator("partitionsComputed")
      // One row per partition, 100 partitions.
      val query = spark.range(0, 100, 1, 100).as[Long].mapPartitions { ids =>
        partitionsComputed.add(1)
        ids
      }.limit(10)

      val result = CollectThroughResultCache.resultCacheManager(spark.sparkContext)
        .getOrComputeArrowResult(query.queryExecution.executedPlan)

      assertTrue(partitionsComputed.value < 100)
      // Batches come back in partition order.
      val ids = ArrowBatchCollectorSuite.readIds(spark, query.schema, result.toArray)
      assertEquals((0L until 10L).toList, ids.take(10))
      result.close()
    } finally {
      spark.stop()
    }
  }
}
