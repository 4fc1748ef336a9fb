/*
 * Tests the IO cache listener and its page in two ways. One test reads a Parquet file through a
 * session with its UI on and scrapes the served page. The others register a fresh listener and run
 * one-task jobs whose named long accumulators carry the cache statistics that the listener sums.
 * They then remove the listener and render the page directly. Each test waits for the listener bus
 * to drain before reading, so every task end event has reached the listener.
 */
package com.nortevik.sql.execution.ui

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.file.Files
import javax.servlet.http.HttpServletRequest

import scala.io.Source

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContext
import org.apache.spark.executor.TaskMetricsEdge
import org.apache.spark.scheduler.LiveListenerBusEdge
import org.apache.spark.sql.SparkSession

/**
 * The IO cache listener adds up the cache statistics of the tasks, per host and for the lifetime
 * of the context, and its page shows them.
 */
class IOCacheListenerSuite {

  /**
   * Gets or creates the test session and stops it after f, even when f throws.
   */
  private def withSession(f: SparkSession => Unit): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    try f(spark) finally spark.stop()
  }

  @Test
  def theStartsPageShowsTheBytesReadByTheScan(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "IOCacheListenerSuite",
      "spark.ui.enabled" -> "true", "spark.ui.port" -> "0",
      "spark.driver.bindAddress" -> "127.0.0.1", "spark.driver.host" -> "127.0.0.1")
    try {
      val dir = Files.createTempDirectory("iocache").resolve("t").toString
      spark.range(1000).write.parquet(dir)
      assertEquals(1000L, spark.read.parquet(dir).count())
      // Listener events arrive asynchronously, so the wait lets the scan's task metrics reach the
      // listener before the page is fetched.
      LiveListenerBusEdge.waitUntilEmpty(spark.sparkContext)

      val source = Source.fromURL(s"${spark.sparkContext.uiWebUrl.get}/iocache/")
      val html = try source.mkString finally source.close()
      // The first cell of the lifetime table: the data read from the file system.
      val lifetime = html.substring(html.indexOf("io-cache-lifetime-stats"))
      // If the table marker were absent, indexOf would return -1 and substring would throw rather
      // than match a wrong cell.
      val totalReads = "<td>([^<]*)</td>".r.findFirstMatchIn(lifetime).get.group(1)
      assertNotEquals("0.0 B", totalReads)
    } finally {
      spark.stop()
    }
  }

  /** Runs one task that adds `values` to accumulators of those names. */
  private def runTask(sc: SparkContext, values: (String, Long)*): Unit = {
    // The accumulators are created on the driver before the job, so the task closure captures them
    // and their values return with the task end event.
    val accums = values.map { case (name, v) => (sc.longAccumulator(name), v) }
    sc.parallelize(Seq(1), 1).foreach(_ => accums.foreach { case (acc, v) => acc.add(v) })
  }

  @Test
  def addsUpTaskStatsPerHostAndForTheLifetime(): Unit = withSession { spark =>
    val sc = spark.sparkContext
    val listener = new IOCacheListener(sc)
    sc.addSparkListener(listener)
    runTask(sc, "cache hits size (uncompressed)" -> 100L, "cache hits size" -> 40L,
      "cache writes size" -> 5L, TaskMetricsEdge.PARQUET_CACHE_DISK_USAGE -> 7L)
    // A task with no cache sizes counts for the lifetime only.
    runTask(sc, "cache hits size" -> 2L)
    LiveListenerBusEdge.waitUntilEmpty(sc)
    sc.removeSparkListener(listener)

    // The compressed hits are summed over both tasks, 40 + 2 = 42, while the uncompressed hits and
    // writes come only from the first task.
    val lifetime = listener.getIoCacheLifetimeStats()
    assertEquals(100L, lifetime.cacheHitsUncompressed)
    assertEquals(42L, lifetime.cacheHitsCompressed)
    assertEquals(5L, lifetime.cacheWritesCompressed)

    listener.setShowDeadExecutors(true)
    // Dead executors are included first. The filter then keeps only hosts with disk usage, which
    // only the first task set, to 7.
    val perNode = listener.getIoCachePerNodeStats().filter(_.diskUsage > 0)
    assertEquals(1, perNode.size)
    assertEquals(7L, perNode.head.diskUsage)
    assertEquals(40L, perNode.head.cacheHitsCompressed)

    // Every method of this proxy returns null, so render sees a request with no parameters or
    // attributes.
    val request = Proxy.newProxyInstance(getClass.getClassLoader,
      Array(classOf[HttpServletRequest]), new InvocationHandler {
        override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = null
      }).asInstanceOf[HttpServletRequest]
    val html = new IOCachePage(listener).render(request).mkString
    assertTrue(html.contains(s"<td>${perNode.head.hostname}</td>"))
    assertTrue(html.contains("Parquet IO Cache"))
  }

  @Test
  def thePageShowsTheLowAndHighShareOfRepeatedReads(): Unit = withSession { spark =>
    val sc = spark.sparkContext
    val listener = new IOCacheListener(sc)
    sc.addSparkListener(listener)
    runTask(sc, "cache hits size" -> 100L, "estimated repeated reads low size" -> 25L,
      "estimated repeated reads high size" -> 75L)
    LiveListenerBusEdge.waitUntilEmpty(sc)
    sc.removeSparkListener(listener)

    val request = Proxy.newProxyInstance(getClass.getClassLoader,
      Array(classOf[HttpServletRequest]), new InvocationHandler {
        override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = null
      }).asInstanceOf[HttpServletRequest]
    val html = new IOCachePage(listener).render(request).mkString
    // With 100 B of hits, the low and high estimates of 25 and 75 appear as 25 % and 75 % of that
    // total.
    assertTrue(html.contains("25.0 B (25 %) - 75.0 B (75 %)"), html)
  }
}
