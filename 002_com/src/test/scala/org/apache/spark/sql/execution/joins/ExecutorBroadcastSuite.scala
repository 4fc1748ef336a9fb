package org.apache.spark.sql.execution.joins

import java.util.concurrent.atomic.AtomicInteger

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{AutoCloseableWithRefCounting, SparkEnv}
import org.apache.spark.memory.MemoryMode
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.metric.SQLMetrics

import com.nortevik.sql.DatabricksTestSession

/** A relation of the build side's values, closed when its last holder lets go. */
class CountedRelation(val values: Seq[Int]) extends AutoCloseableWithRefCounting {
  override def getMemoryMode: MemoryMode = MemoryMode.ON_HEAP
  override def detachMemoryUsageFromTask(): Boolean = true
  override def close(): Unit = ()
}

object ExecutorBroadcastSuite {
  val builds = new AtomicInteger()

  def build(rows: Iterator[InternalRow]): CountedRelation = {
    builds.incrementAndGet()
    new CountedRelation(rows.map(_.getInt(0)).toList)
  }
}

/**
 * An executor broadcast join's relation, as the tasks of the start's session share it: built by
 * the first task of the executor and found in the block manager by the others.
 */
class ExecutorBroadcastSuite {

  @Test
  def theRelationIsBuiltOncePerExecutorAndSharedByItsTasks(): Unit = {
    val sc = DatabricksTestSession.getOrCreate().sparkContext
    val metrics = Map(
      "blockCacheHits" -> SQLMetrics.createMetric(sc, "hits"),
      "blockCacheMisses" -> SQLMetrics.createMetric(sc, "misses"))
    val broadcast = new ExecutorBroadcast[CountedRelation](
      90031, Nil, metrics, sc, ExecutorBroadcastSuite.build)
    val stream = sc.parallelize(1 to 8, 4).map(i => InternalRow(i))
    val buildSide = sc.parallelize(Seq(5, 7), 1).map(i => InternalRow(i))
    ExecutorBroadcastSuite.builds.set(0)
    try {
      val seen = ExecutorBroadcast.createCartesianForEBJ(stream, buildSide, broadcast)
        .mapPartitions { rows => Iterator((rows.size, broadcast.getRelation.values)) }
        .collect()
      assertEquals(Seq.fill(4)((2, Seq(5, 7))), seen.toSeq)
      assertEquals(1, ExecutorBroadcastSuite.builds.get())
      assertEquals(1L, metrics("blockCacheMisses").value)
      assertEquals(3L, metrics("blockCacheHits").value)
    } finally {
      SparkEnv.get.blockManager.removeBlock(broadcast.blockId, tellMaster = false)
    }
  }
}
