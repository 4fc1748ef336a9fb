package com.nortevik.sql.execution.arrowcollect

import java.io.ByteArrayInputStream

import scala.collection.JavaConverters._

import com.nortevik.sql.DatabricksTestSession

import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.BigIntVector
import org.apache.arrow.vector.ipc.ArrowStreamReader
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * A plan's rows are collected as Arrow record batches of bounded size, which read back as one
 * Arrow stream, and the collection spills to a local file past its threshold.
 */
class ArrowBatchCollectorSuite {

  @Test
  def collectsRowsAsArrowBatchesAndSpills(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    try {
      val plan = spark.range(1000).queryExecution.executedPlan
      val timeZoneId = spark.sessionState.conf.sessionLocalTimeZone

      val result = ArrowBatchCollector.collect(plan, 100, 1 << 20, 1L << 30, false, false, -1)
        .asInstanceOf[SpillableArrowBatchSparkResult]
      val batches = result.toArray
      assertEquals(1000, result.getTotalRowsCollected)
      assertFalse(result.hasSpilled)
      assertTrue(batches.forall(_.rowCount <= 100))

      // The batches with the schema before them and the end marker after them are one stream.
      val (prefix, _) = LZ4ArrowBatchStreamWriter.getPrefix(false, plan.schema, timeZoneId)
      val (suffix, _) = LZ4ArrowBatchStreamWriter.getSuffix(false)
      val stream = prefix ++ batches.flatMap(_.batch) ++ suffix
      val allocator = new RootAllocator()
      val reader = new ArrowStreamReader(new ByteArrayInputStream(stream), allocator)
      val ids = Iterator.continually(reader.loadNextBatch()).takeWhile(identity).flatMap { _ =>
        val vector = reader.getVectorSchemaRoot.getFieldVectors.asScala.head
          .asInstanceOf[BigIntVector]
        (0 until vector.getValueCount).map(vector.get)
      }.toList
      reader.close()
      allocator.close()
      assertEquals((0L until 1000L).toList, ids)
      result.close()

      val spilled = ArrowBatchCollector.collect(plan, 100, 1 << 20, 0L, false, false, -1)
        .asInstanceOf[SpillableArrowBatchSparkResult]
      assertTrue(spilled.hasSpilled)
      assertEquals(batches.map(_.batch.toSeq).toSeq, spilled.toArray.map(_.batch.toSeq).toSeq)
      spilled.close()
    } finally {
      spark.stop()
    }
  }
}
