package com.nortevik.sql.execution.arrowcollect

import java.io.ByteArrayInputStream

import scala.collection.JavaConverters._

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.DatabricksTestSession

import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.BigIntVector
import org.apache.arrow.vector.ipc.ArrowStreamReader
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.qrc.CollectThroughResultCache
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.ArrowUtilsEdge

/**
 * The SQL gateway fetches a statement's rows as Arrow batches through the result cache of the
 * session's context: the rows come in batches of bounded size, which read back as one Arrow
 * stream, a second fetch of the same query is served from the cache, and the batches spill to a
 * local file past their threshold.
 */
class ArrowBatchCollectorSuite {

  @Test
  def theGatewayFetchesRowsAsArrowBatchesThroughTheResultCache(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val manager = CollectThroughResultCache.resultCacheManager(spark.sparkContext)
    try {
      spark.conf.set(ARROW_COLLECT_MAX_RECORDS_PER_BATCH.key, "100")
      spark.conf.set(RESULT_CACHING_ENABLED.key, "true")
      spark.conf.set(RESULT_CACHING_NO_TABLES_ENABLED.key, "true")
      def fetch() = manager.getOrComputeArrowResult(spark.range(1000).queryExecution.executedPlan)

      val result = fetch()
      val batches = result.toArray
      assertTrue(batches.forall(_.rowCount <= 100))
      val ids = ArrowBatchCollectorSuite.readIds(spark, spark.range(1).schema, batches)
      assertEquals((0L until 1000L).toList, ids)
      val hits = manager.totalLocalHits()
      val cached = fetch()
      assertEquals(hits + 1, manager.totalLocalHits())
      assertSame(result, cached)
      result.close()
      cached.close()

      spark.conf.set(RESULT_CACHING_ENABLED.key, "false")
      spark.conf.set(COLLECT_SPILL_THRESHOLD.key, "0")
      val spilled = manager.getOrComputeArrowResult(spark.range(1000).queryExecution.executedPlan)
        .asInstanceOf[SpillableArrowBatchSparkResult]
      assertTrue(spilled.hasSpilled)
      assertEquals(batches.map(_.batch.toSeq).toSeq, spilled.toArray.map(_.batch.toSeq).toSeq)
      spilled.close()
    } finally {
      manager.clearCachedResults()
      spark.stop()
    }
  }

  @Test
  def slicingABatchReleasesItsBuffers(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val manager = CollectThroughResultCache.resultCacheManager(spark.sparkContext)
    try {
      val result = manager.getOrComputeArrowResult(spark.range(100).queryExecution.executedPlan)
      val schema = spark.range(1).schema
      val allocated = ArrowUtilsEdge.rootAllocator.getAllocatedMemory
      val sliced = ArrowConvertersEdge.sliceRows(result.toArray.head, schema,
        spark.sessionState.conf.sessionLocalTimeZone, 10, compressed = false)
      assertEquals(allocated, ArrowUtilsEdge.rootAllocator.getAllocatedMemory)
      assertEquals((0L until 10L).toList,
        ArrowBatchCollectorSuite.readIds(spark, schema, Seq(sliced)))
      result.close()
    } finally {
      spark.stop()
    }
  }
}

object ArrowBatchCollectorSuite {

  /** The values of the one long column of `batches`, read as one Arrow stream. */
  def readIds(spark: SparkSession, schema: StructType, batches: Seq[ArrowBatch]): List[Long] = {
    val timeZoneId = spark.sessionState.conf.sessionLocalTimeZone
    // The batches with the schema before them and the end marker after them are one stream.
    val (prefix, _) = LZ4ArrowBatchStreamWriter.getPrefix(false, schema, timeZoneId)
    val (suffix, _) = LZ4ArrowBatchStreamWriter.getSuffix(false)
    val stream = prefix ++ batches.flatMap(_.batch) ++ suffix
    val allocator = new RootAllocator()
    val reader = new ArrowStreamReader(new ByteArrayInputStream(stream), allocator)
    try {
      Iterator.continually(reader.loadNextBatch()).takeWhile(identity).flatMap { _ =>
        val vector = reader.getVectorSchemaRoot.getFieldVectors.asScala.head
          .asInstanceOf[BigIntVector]
        (0 until vector.getValueCount).map(vector.get)
      }.toList
    } finally {
      reader.close()
      allocator.close()
    }
  }
}
