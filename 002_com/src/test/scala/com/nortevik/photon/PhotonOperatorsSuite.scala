/*
 * Checks which single operators the Photon stage compiler turns into Photon's: partial global
 * aggregates, IF conditions moved into aggregate filters, top-Ks, shuffled hash joins, hash and
 * range shuffles, shuffles as adaptive query stages, and Parquet and JSON scans. Each test builds
 * a DataFrame in a session from withSession and finds the expected node in its executed plan. Many
 * also marshal that node with protoPlan to check the native node's tag and fields, then collect
 * the DataFrame so the plan runs. Several build a variant Photon cannot compile, such as a string
 * reverse, or leave a flag off, and check that Spark's operator remains.
 */
package com.nortevik.photon

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.{GenerateExec, TakeOrderedAndProjectExec}
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, AQEShuffleReadExec,
  ShuffleQueryStageExec}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.execution.joins.ShuffledHashJoinExec
import org.apache.spark.sql.functions.{col, desc, reverse, sum}

import com.nortevik.photon.proto.{ExecNode, Partitioning}
import com.nortevik.sql.DatabricksSQLConf.{PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED,
  PHOTON_EXPLAIN_SECTION_ENABLED, PHOTON_RANGE_PARTITIONING_ENABLED, PHOTON_TOPK_ENABLED}
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl

/**
 * The global aggregates, generators, top-Ks, shuffled hash joins, shuffles and file scans that the
 * session's Photon stage compiler makes Photon's, and those whose expressions Photon cannot compile.
 */
class PhotonOperatorsSuite {

  /**
   * Broadcast joins are disabled with -1, so the join test gets a shuffled hash join. Shuffles
   * default to two partitions, and adaptive execution is off so executedPlan is the plain final
   * tree.
   */
  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession(
      "local[2]",
      "spark.sql.adaptive.enabled" -> "false",
      "spark.sql.autoBroadcastJoinThreshold" -> "-1",
      "spark.sql.shuffle.partitions" -> "2")(f)

  /**
   * Each call marshals with its own MarshallingContextImpl and PhotonMetricsManager, with the same
   * constructor flags as the other suites.
   */
  private def protoPlan(node: PhotonizedNode): ExecNode =
    node.protoPlan(new MarshallingContextImpl(false, true), new PhotonMetricsManager)

  @Test
  def aGlobalAggregatesPartialPartRunsAsAPhotonAggregate(): Unit = withSession { spark =>
    // A global sum splits into a partial aggregate before the exchange and a final one after it.
    // Only the partial one is expected as a PhotonAggExec.
    val df = spark.range(100).agg(sum("id"))
    val plan = df.queryExecution.executedPlan
    val agg = plan.collectFirst { case a: PhotonAggExec => a }
    assertTrue(agg.isDefined, plan.toString)
    // The first PhotonAggExec found is the partial one, and its native node says the same through
    // getIsFinal.
    assertFalse(agg.get.isFinalAggregate)
    val node = protoPlan(agg.get)
    assertEquals(ExecNode.Tag.AGG, node.getTag)
    assertEquals(1, node.getAgg.getExprs.getAggregateExprsCount)
    assertFalse(node.getAgg.getIsFinal)
    // Photon cannot merge the partial sums, so the final aggregate stays Spark's.
    assertTrue(plan.collectFirst { case a: HashAggregateExec => a }.exists(_.isFinalAggregate))
    df.collect()

    // Reversing the string cast inside the sum makes the aggregate expression uncompilable, so not
    // even the partial aggregate becomes Photon's.
    val unsupported = spark.range(10).agg(sum(reverse(col("id").cast("string")).cast("long")))
      .queryExecution.executedPlan
    assertTrue(unsupported.collectFirst { case a: PhotonAggExec => a }.isEmpty,
      unsupported.toString)
  }

  @Test
  def anIfInAnAggregateBecomesItsFilterInAPartialPhotonAggregate(): Unit = withSession { spark =>
    // The IF-to-filter rewrite runs only while this flag is on, as the plan rules suite shows by
    // turning it off.
    spark.conf.set(PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED.key, "true")
    val df = spark.range(10).selectExpr("sum(if(id > 2, id, null))")
    val plan = df.queryExecution.executedPlan
    val agg = plan.collectFirst { case a: PhotonAggExec if !a.isFinalAggregate => a }
    // Every aggregate in the partial Photon aggregate, here the one sum, must carry a filter. That
    // is where the IF condition id > 2 goes.
    assertTrue(agg.exists(_.aggregateExpressions.forall(_.filter.isDefined)), plan.toString)
    df.collect()
  }

  @Test
  def aGeneratorPhotonCannotCompileStaysSparksAndSaysWhy(): Unit = withSession { spark =>
    spark.conf.set(PHOTON_EXPLAIN_SECTION_ENABLED.key, "true")
    val df = spark.range(3).selectExpr("id", "explode(array(id, id + 1)) as e")
    val plan = df.queryExecution.executedPlan
    val generate = plan.collectFirst { case g: GenerateExec => g }
    assertTrue(generate.isDefined, plan.toString)
    // The GenerateExec stays Spark's, but the part of the plan below it still runs as a Photon
    // result stage.
    assertTrue(generate.get.find(_.isInstanceOf[PhotonResultStageExec]).isDefined, plan.toString)
    val explanation = PhotonExplain.getPhotonizationExplanation(plan)
    // The explanation names the node Photon did not take under "Reference node:", with the node's
    // description tab-indented on the next line.
    assertTrue(explanation.get.contains("Reference node:\n\tGenerate explode"), explanation.get)
    df.collect()
  }

  @Test
  def anOrderByWithLimitRunsAsPhotonTopKsAroundASinglePartitionShuffle(): Unit = withSession {
    spark =>
      // A def, not a val, so each use plans the query again and sees the session's top-K setting
      // as it is at that moment.
      def plan = spark.range(10).orderBy(desc("id")).limit(3).queryExecution.executedPlan
      // Before the flag is set, the order-by with limit is still Spark's
      // TakeOrderedAndProjectExec.
      assertTrue(plan.collectFirst { case t: TakeOrderedAndProjectExec => t }.isDefined)

      spark.conf.set(PHOTON_TOPK_ENABLED.key, "true")
      val topK = plan.collectFirst { case t: PhotonTopKExec => t }
      assertTrue(topK.isDefined, plan.toString)
      assertEquals(3, protoPlan(topK.get).getTopk.getLimit)
      // The top-K runs twice. A per-partition top-K feeds the shuffle map stage's sink, and a
      // second top-K reads the single-partition shuffle source above it.
      topK.get.child match {
        case PhotonShuffleExchangeSourceExec(PhotonShuffleMapStageExec(sink, _, _)) =>
          assertTrue(sink.child.isInstanceOf[PhotonTopKExec], plan.toString)
        case other => fail(s"expected a Photon shuffle below the top-K: $other")
      }
      // A fresh DataFrame, planned with the flag on, so the Photon top-Ks actually execute.
      spark.range(10).orderBy(desc("id")).limit(3).collect()
  }

  @Test
  def aShuffledHashJoinRunsInPhotonOverItsPhotonShuffles(): Unit = withSession { spark =>
    val left = spark.range(10).selectExpr("id", "cast(id as string) as s")
    val right = spark.range(5).selectExpr("id", "cast(id as string) as t")
    // The shuffle_hash hint on the 5-row right side asks for a shuffled hash join on id.
    val df = left.join(right.hint("shuffle_hash"), "id")
    val plan = df.queryExecution.executedPlan
    val join = plan.collectFirst { case j: PhotonShuffledHashJoinExec => j }
    assertTrue(join.isDefined, plan.toString)
    // The casts to string in selectExpr become Photon projects below the join.
    assertTrue(plan.find(_.isInstanceOf[PhotonProjectExec]).isDefined, plan.toString)
    // Both join sides read through Photon shuffle sources, so the hash-partitioned inputs come
    // from Photon shuffles.
    assertTrue(join.get.children.forall(_.isInstanceOf[PhotonShuffleExchangeSourceExec]),
      plan.toString)
    val node = protoPlan(join.get)
    assertEquals(ExecNode.Tag.HASH_JOIN, node.getTag)
    // A shuffled join's build side arrives through a shuffle, not a broadcast, so the native node
    // is marked as such.
    assertFalse(node.getHashJoin.getIsBroadcastInput)
    df.collect()

    // Photon cannot compile a key that reverses a string, so that join stays Spark's.
    val reversed = left.join(right.hint("shuffle_hash"), reverse(left("s")) === right("t"))
      .queryExecution.executedPlan
    assertTrue(reversed.collectFirst { case j: ShuffledHashJoinExec => j }.isDefined,
      reversed.toString)
  }

  @Test
  def anExchangeOfAPhotonPlanRunsAsAPhotonShuffle(): Unit = withSession { spark =>
    // Repartitioning by one column into 3 partitions is a hash partitioning with a single
    // partitioning expression.
    val df = spark.range(10).repartition(3, col("id"))
    val plan = df.queryExecution.executedPlan
    val source = plan.collectFirst { case s: PhotonShuffleExchangeSourceExec => s }
    assertTrue(source.isDefined, plan.toString)
    assertEquals(ExecNode.Tag.SHUFFLE_SOURCE, protoPlan(source.get).getTag)
    // This pattern val throws a MatchError, failing the test, if the source's child is not a
    // Photon shuffle map stage.
    val PhotonShuffleMapStageExec(sink, _, _) = source.get.child
    // Nothing sits between the Photon range and the sink, so the range feeds the shuffle directly.
    assertTrue(sink.child.isInstanceOf[PhotonRangeExec], plan.toString)
    val partitioning = protoPlan(sink).getShuffleSink.getPartitioning
    assertEquals(Partitioning.Tag.HASH_PARTITIONING, partitioning.getTag)
    assertEquals(3, partitioning.getHashPartitioning.getNumPartitions)
    assertEquals(1, partitioning.getHashPartitioning.getPartitioningExprsCount)
    df.collect()

    // Photon does not partition round-robin, so that exchange stays Spark's.
    val roundRobin = spark.range(10).repartition(3).queryExecution.executedPlan
    assertTrue(roundRobin.collectFirst { case s: ShuffleExchangeExec => s }.isDefined,
      roundRobin.toString)
  }

  @Test
  def aRangeShufflePartitionsInPhotonOnlyWhenRangePartitioningIsOn(): Unit = withSession { spark =>
    // A def so each read plans again and sees the range partitioning flag as it currently stands.
    def plan = spark.range(10).orderBy(desc("id")).queryExecution.executedPlan
    assertTrue(plan.collectFirst { case s: ShuffleExchangeExec => s }.isDefined, plan.toString)

    spark.conf.set(PHOTON_RANGE_PARTITIONING_ENABLED.key, "true")
    val sink = plan.collectFirst { case s: PhotonShuffleExchangeSinkExec => s }
    assertTrue(sink.isDefined, plan.toString)
    val partitioning = protoPlan(sink.get).getShuffleSink.getPartitioning
    assertEquals(Partitioning.Tag.RANGE_PARTITIONING, partitioning.getTag)
    // desc("id") gives a descending order, so the first ordering expression is not ascending.
    assertFalse(partitioning.getRangePartitioning.getOrderingExprs(0).getAscending)
    // The map stage samples its input for the range boundaries before it shuffles.
    spark.range(10).orderBy(desc("id")).collect()
  }

  @Test
  def withAdaptiveExecutionAPhotonShuffleIsAQueryStageThatPhotonReads(): Unit =
    // Its own session, since this test needs adaptive execution on, unlike withSession.
    PhotonTestSession.withSession(
      "local[2]",
      "spark.sql.adaptive.enabled" -> "true",
      // The stand-in engine writes no rows, which would let adaptive execution drop the plan.
      "spark.sql.adaptive.optimizer.excludedRules" ->
        "org.apache.spark.sql.execution.adaptive.AQEPropagateEmptyRelation",
      "spark.sql.shuffle.partitions" -> "2") { spark =>
      val df = spark.range(100).repartition(col("id"))
      // The adaptive plan reaches its final form with query stages only once the query has run, so
      // collect comes before reading it.
      df.collect()
      // With adaptive execution on, executedPlan is the AdaptiveSparkPlanExec wrapper, and its own
      // executedPlan is the tree that actually ran.
      val plan = df.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec].executedPlan
      val source = plan.collectFirst { case s: PhotonShuffleExchangeSourceExec => s }
      // Photon reads the partitions that adaptive execution coalesced.
      assertTrue(source.exists(_.child.isInstanceOf[AQEShuffleReadExec]), plan.toString)
      // The query stage under Photon's read holds the Photon map stage as its shuffle.
      val stage = source.get.collectFirst { case s: ShuffleQueryStageExec => s }
      assertTrue(stage.exists(_.shuffle.isInstanceOf[PhotonShuffleMapStageExec]), plan.toString)
    }

  @Test
  def aParquetScanRunsAsAPhotonScan(): Unit = withSession { spark =>
    // The temp directory exists but its child "t" does not, so the write creates it rather than
    // failing on an existing path.
    val dir = Files.createTempDirectory("photon-parquet").resolve("t").toString
    spark.range(5).selectExpr("id", "cast(id as string) as s").write.parquet(dir)
    val df = spark.read.parquet(dir).filter("id > 1")
    val plan = df.queryExecution.executedPlan
    val scan = plan.collectFirst { case s: PhotonParquetFileScanExec => s }
    assertTrue(scan.isDefined, plan.toString)
    assertEquals(ExecNode.Tag.FILE_SCAN, protoPlan(scan.get).getTag)
    df.collect()
  }

  @Test
  def aJsonScanRunsAsAPhotonJsonScan(): Unit = withSession { spark =>
    val dir = Files.createTempDirectory("photon-json").resolve("t").toString
    spark.range(5).selectExpr("id", "cast(id as string) as s").write.json(dir)
    // Reading with the schema of the two written columns gives the scan a fixed long and string
    // schema.
    val df = spark.read.schema("id long, s string").json(dir)
    val plan = df.queryExecution.executedPlan
    val scan = plan.collectFirst { case s: PhotonJsonFileScanExec => s }
    assertTrue(scan.isDefined, plan.toString)
    assertEquals(ExecNode.Tag.JSON_SCAN_SRC, protoPlan(scan.get).getTag)
    df.collect()
  }
}
