package com.nortevik.sql.io.caching

import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.PartitionedFile
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Splits are bucketed onto the hosts with live executors, balanced by size, and a split keeps its
 * host on later reads; a bucketed scan's partition goes to the host holding most of its data.
 */
class ParquetLocalityManagerSuite {

  private def files(n: Int): Seq[PartitionedFile] = (0 until n).map { i =>
    PartitionedFile(InternalRow.empty, SparkPath.fromPathString(s"/t/part-$i.parquet"), 0, 100)
  }

  private def newSession(): SparkSession = SparkSession.builder()
    .master("local[1]")
    .appName("ParquetLocalityManagerSuite")
    .config("spark.ui.enabled", "false")
    .config("spark.driver.bindAddress", "127.0.0.1")
    .config("spark.driver.host", "127.0.0.1")
    .getOrCreate()

  @Test
  def splitsGoToLiveHostsAndStayThere(): Unit = {
    val spark = newSession()
    try {
      val sc = spark.sparkContext
      // A first job makes the local executor known to the task scheduler.
      sc.parallelize(1 to 2).count()
      ParquetLocalityManager.resetAssignmentsMap(useInMemoryMap = true)
      val hosts = ParquetLocalityManager.getHostsWithExecutorsAlive(sc)
      assertFalse(hosts.isEmpty)

      val first = ParquetLocalityManager.bucketByHost(sc, files(10))
      assertTrue(first.keySet.subsetOf(hosts))
      assertEquals(10, first.values.map(_.size).sum)
      assertEquals(first, ParquetLocalityManager.bucketByHost(sc, files(10)))
    } finally {
      spark.stop()
    }
  }

  @Test
  def loadIsSpreadAcrossHostsAndAssignmentsAreSticky(): Unit = {
    val spark = newSession()
    ParquetLocalityManager.hostsWithExecutorsAliveOverride = Set("host-a", "host-b")
    try {
      val sc = spark.sparkContext
      ParquetLocalityManager.resetAssignmentsMap(useInMemoryMap = true)
      val first = ParquetLocalityManager.bucketByHost(sc, files(10))
      assertEquals(Set("host-a", "host-b"), first.keySet)
      assertEquals(Seq(5, 5), first.values.map(_.size).toSeq)

      // Adding files leaves the ones already placed where they were.
      val second = ParquetLocalityManager.bucketByHost(sc, files(12))
      first.foreach { case (host, placed) =>
        assertTrue(placed.map(_.filePath).toSet.subsetOf(second(host).map(_.filePath).toSet))
      }

      // With no live host the files are returned unassigned.
      ParquetLocalityManager.hostsWithExecutorsAliveOverride = Set.empty
      assertEquals(
        Map((null: String) -> files(3)), ParquetLocalityManager.bucketByHost(sc, files(3)))
    } finally {
      ParquetLocalityManager.hostsWithExecutorsAliveOverride = null
      spark.stop()
    }
  }

  @Test
  def aBucketGoesToTheHostThatHoldsMostOfItsSplits(): Unit = {
    val spark = newSession()
    ParquetLocalityManager.hostsWithExecutorsAliveOverride = Set("host-a", "host-b")
    try {
      val sc = spark.sparkContext
      ParquetLocalityManager.resetAssignmentsMap(useInMemoryMap = true)
      val placed = ParquetLocalityManager.bucketByHost(sc, files(4))
      val onA = placed("host-a")
      val mixed = Seq(onA.head, placed("host-b").head)
      // Majority awareness is off by default.
      assertNull(ParquetLocalityManager.findHostForPartition(sc, onA))

      spark.conf.set(DatabricksSQLConf.BUCKETED_SCAN_MAJORITY_RATIO_THRESHOLD.key, "0.5")
      assertEquals(Seq("host-a"), ParquetLocalityManager.findHostForPartition(sc, onA))
      assertNull(ParquetLocalityManager.findHostForPartition(sc, mixed))
    } finally {
      ParquetLocalityManager.hostsWithExecutorsAliveOverride = null
      spark.stop()
    }
  }
}
