/*
 * Checks the Photon stage compiler as a columnar rule of a DatabricksSparkSession, and the
 * ShuffledBlockRDD that reads shuffle blocks. withSession stops any active SparkContext, then
 * builds a session with Photon on and, unless asked otherwise, off-heap memory. Several tests
 * drive PhotonStageCompiler directly. They attach IDs to a Spark plan, mark nodes not to be
 * Photonized in a PhotonStageCompilerContext, then apply the compiler and match the returned tree.
 * The shuffle test runs a map stage by hand and reads its blocks by reducer and by mapper.
 */
package com.nortevik.photon

import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{HashPartitioner, ShuffleDependency, SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.{FilterExec, PartialMapperPartitionSpec, RangeExec,
  SampleExec, SparkPlan}
import org.apache.spark.sql.execution.metric.SQLShuffleReadMetricsReporter

import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED
import com.nortevik.sql.transaction.tahoe.constraints.{Constraints, DeltaInvariantCheckerExec}

/**
 * Photon stage compilation as the sessions of the start join it (a columnar rule of
 * DatabricksSparkSession), the compiler's branches, and the shuffle read of Photon exchanges.
 */
class PhotonStageCompilerSuite {

  private def withSession(offHeap: Boolean)(f: SparkSession => Unit): Unit = {
    // Any active context is stopped first, so getOrCreate builds one from this conf rather than
    // reusing an earlier session's settings.
    SparkContext.getActive.foreach(_.stop())
    val conf = new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.adaptive.enabled", "false")
      .set(PHOTON_ENABLED.key, "true")
    if (offHeap) {
      // Off-heap memory of 64 MB. Without it, getConfigErrors reports offHeap.enabled and plans
      // stay Spark's.
      conf.set("spark.memory.offHeap.enabled", "true").set("spark.memory.offHeap.size", "64m")
    }
    val spark = DatabricksSparkSession.getOrCreate(conf)
    try f(spark) finally spark.stop()
  }

  /**
   * The node name of every node in the plan, used to look for any name starting with "Photon".
   */
  private def nodes(plan: SparkPlan): Seq[String] = plan.collect { case p => p.nodeName }

  @Test
  def aSessionWithPhotonEnabledRunsItsQueryAsAPhotonStage(): Unit = withSession(offHeap = true) {
    spark =>
      val df = spark.range(10).filter("id > 4")
      val plan = df.queryExecution.executedPlan
      val stage = plan.collectFirst { case s: PhotonResultStageExec => s }
      assertTrue(stage.isDefined, plan.toString)
      assertTrue(stage.get.child.isInstanceOf[PhotonFilterExec], plan.toString)
      assertTrue(stage.get.child.children.head.isInstanceOf[PhotonRangeExec], plan.toString)
      // The stage runs on the native engine; Spark's nodes are all replaced.
      df.collect()
      // The Spark plan's FilterExec was replaced, so none remains in the executed plan.
      assertTrue(plan.collect { case f: FilterExec => f }.isEmpty)
  }

  @Test
  def photonDisabledOrNoOffHeapMemoryLeavesSparksPlan(): Unit = {
    withSession(offHeap = true) { spark =>
      // Turning Photon off at runtime is enough to keep the plan Spark's; the rows 5 to 9 still
      // come back.
      spark.conf.set(PHOTON_ENABLED.key, "false")
      val df = spark.range(10).filter("id > 4")
      assertFalse(nodes(df.queryExecution.executedPlan).exists(_.startsWith("Photon")))
      assertEquals(Seq(5L, 6L, 7L, 8L, 9L), df.collect().map(_.longValue).toSeq)
    }
    withSession(offHeap = false) { spark =>
      // The missing off-heap setting shows up as a config error naming offHeap.enabled.
      assertTrue(PhotonStageCompiler.getConfigErrors.exists(_.contains("offHeap.enabled")))
      val df = spark.range(10).filter("id > 4")
      assertFalse(nodes(df.queryExecution.executedPlan).exists(_.startsWith("Photon")))
      assertEquals(5L, df.count())
    }
  }

  @Test
  def unsupportedNodesStayAboveTheStageAndMarkedNodesStaySpark(): Unit =
    withSession(offHeap = true) { spark =>
      val sampled = spark.range(10).filter("id > 4").sample(0.5).queryExecution.executedPlan
      val sample = sampled.collectFirst { case s: SampleExec => s }
      assertTrue(sample.isDefined, sampled.toString)
      assertTrue(sample.get.find(_.isInstanceOf[PhotonResultStageExec]).isDefined, sampled.toString)

      // A node the context marks as not to be Photonized stays Spark's; the one below it becomes
      // a Photon stage of its own.
      val sparkPlan = spark.range(10).filter("id > 4").queryExecution.sparkPlan
      // IDs are attached before the context is used, as in every direct call to the compiler here.
      PhotonStageCompiler.attachIDsToPlan(sparkPlan)
      val context = new PhotonStageCompilerContext(mutable.HashMap(), mutable.HashSet())
      sparkPlan.foreach {
        case f: FilterExec => context.markAsShouldNotPhotonize(f)
        case _ =>
      }
      val compiled = PhotonStageCompiler(context)(sparkPlan)
      // The marked filter stays at the root, and the range below it becomes its own Photon result
      // stage.
      assertTrue(compiled.isInstanceOf[FilterExec], compiled.toString)
      assertTrue(compiled.children.head.isInstanceOf[PhotonResultStageExec], compiled.toString)
    }

  @Test
  def aFilterOverRowsReadsThemThroughAPhotonRowToColumnarNode(): Unit =
    withSession(offHeap = true) { spark =>
      // range(3) filtered by id > 1; only the range is marked below.
      val sparkPlan = spark.range(3).filter("id > 1").queryExecution.sparkPlan
      // The range is kept as Spark's, so the filter reads its rows.
      PhotonStageCompiler.attachIDsToPlan(sparkPlan)
      val context = new PhotonStageCompilerContext(mutable.HashMap(), mutable.HashSet())
      sparkPlan.foreach {
        case r: RangeExec => context.markAsShouldNotPhotonize(r)
        case _ =>
      }
      val compiled = PhotonStageCompiler(context)(sparkPlan)
      compiled match {
        case PhotonResultStageExec(f: PhotonFilterExec) =>
          // The marked RangeExec yields rows, so a Photon row-to-columnar node sits between it and
          // the Photon filter.
          assertTrue(f.child.isInstanceOf[PhotonRowToColumnarExec], compiled.toString)
          assertTrue(f.child.children.head.isInstanceOf[RangeExec], compiled.toString)
        case other => fail(s"expected a Photon filter stage: $other")
      }
      // The rule does not change the plan it is given.
      assertTrue(sparkPlan.isInstanceOf[FilterExec])
    }

  @Test
  def anInvariantCheckerRunsInPhoton(): Unit = withSession(offHeap = true) { spark =>
    val sparkPlan = spark.range(3).selectExpr("id", "cast(id as string) as name")
      .queryExecution.sparkPlan
    // One not-null constraint on the name column, built from the cast id.
    val checker = DeltaInvariantCheckerExec(sparkPlan, Seq(Constraints.NotNull(Seq("name"))))
    PhotonStageCompiler.attachIDsToPlan(checker)
    val context = new PhotonStageCompilerContext(mutable.HashMap(), mutable.HashSet())
    PhotonStageCompiler(context)(checker) match {
      case PhotonResultStageExec(c: PhotonInvariantCheckerExec) =>
        // The Photon checker's native invariants keep that constraint's column name.
        assertEquals(Seq("name"), c.protoInvariants.map(_.getNotNull.getColumnName))
      case other => fail(s"expected a Photon invariant checker stage: $other")
    }
  }

  @Test
  def shuffledBlockRDDReadsTheBlocksOfItsPartitionSpecs(): Unit = withSession(offHeap = true) {
    spark =>
      val sc = spark.sparkContext
      // Values 1 to 30 in two map partitions, keyed by i % 3 into three reduce partitions.
      val rdd = sc.parallelize(1 to 30, 2).map(i => (i % 3, i))
      val dependency = new ShuffleDependency[Int, Int, Int](rdd, new HashPartitioner(3))
      // Runs the map stage to completion so both map tasks' blocks exist before any read.
      sc.submitMapStage(dependency).get()
      val metrics = SQLShuffleReadMetricsReporter.createShuffleReadMetrics(sc)

      // Partition i reads reduce partition i of both map tasks.
      val byReducer = new ShuffledBlockRDD(dependency, metrics, lazyPrefetching = false)
      assertEquals(3, byReducer.getNumPartitions)
      // Each of the three partitions gets one stream per map task, so 2 each.
      assertEquals(Seq(2, 2, 2), byReducer.mapPartitions(s => Iterator(s.size)).collect().toSeq)
      // Three reduce partitions times two map tasks is 6 blocks, all local in one-core local mode.
      assertEquals(6L, metrics("localBlocksFetched").value)

      // A partial mapper spec reads every reduce partition of one map task, lazily.
      val byMapper = new ShuffledBlockRDD(
        dependency, metrics, Array(PartialMapperPartitionSpec(1, 0, 3)), lazyPrefetching = true)
      val bytes = byMapper.mapPartitions { streams =>
        // Each stream is read byte by byte until read returns -1, giving its length in bytes.
        Iterator(streams.map(s => Iterator.continually(s.read()).takeWhile(_ >= 0).size).toList)
      }.collect().head
      assertEquals(3, bytes.size)
      // Map task 1 holds 16 to 30, which covers every key 0, 1 and 2, so none of its three blocks
      // is empty.
      assertTrue(bytes.forall(_ > 0))
  }
}
