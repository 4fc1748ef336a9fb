package com.nortevik.sql.execution.adaptive

import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.REUSE_FILE_LISTING_IN_STAGE_CANCELLATION
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.BlockBloomFilterMightContain

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.execution.{FileSourceScanExec, SparkPlan}
import org.apache.spark.sql.execution.adaptive.ShuffleQueryStageExec
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.types.BinaryType

/** The scans of a cancelled shuffle stage hand their file listing to the scans that match them. */
class CancelledScanNodeCacheSuite {

  @Test
  def aMatchingScanReadsTheFilesTheCancelledScanListed(): Unit = {
    val spark = DatabricksTestSession.getOrCreate().newSession()
    SparkSession.setActiveSession(spark)
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    spark.conf.set(REUSE_FILE_LISTING_IN_STAGE_CANCELLATION.key, "true")
    val dir = Files.createTempDirectory("CancelledScanNodeCacheSuite").resolve("t").toString
    spark.range(5).write.parquet(dir)
    def query = spark.read.parquet(dir).filter("id > 1")
    def scanOf(plan: SparkPlan) = plan.collectFirst { case s: FileSourceScanExec => s }.get

    val first = query.queryExecution.executedPlan
    val shuffle = ShuffleExchangeExec(HashPartitioning(first.output, 2), first)
    val cache = new CancelledScanNodeCache
    cache.cacheScanNodesInCancelledStage(ShuffleQueryStageExec(0, shuffle, shuffle.canonicalized))

    // A file added after the first listing is listed by a new query of the same files.
    spark.range(5, 8).write.mode("append").parquet(dir)
    val second = query
    assertEquals(Seq(2L, 3L, 4L, 5L, 6L, 7L), second.collect().map(_.getLong(0)).sorted.toSeq)
    // A Bloom filter over the new scan leaves its key as it was.
    val scan = scanOf(second.queryExecution.executedPlan)
    val link = scan.logicalLink.get
    scan.setLogicalLink(
      Filter(BlockBloomFilterMightContain(Literal(null, BinaryType), link.output.head), link))

    val rewritten = cache(second.queryExecution.executedPlan)
    assertEquals(Seq(2L, 3L, 4L), rewritten.executeCollect().map(_.getLong(0)).sorted.toSeq)
  }
}
