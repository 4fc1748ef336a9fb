/*
 * Runs queries through one shared test session and checks the physical plans its strategies and
 * physical rules produce when a feature's conf key is switched on. Most tests first compute the
 * expected rows or count with the feature at its default. They then switch the key on, inspect the
 * executed plan for the node or mode the feature should leave, and compare the rows again. Conf
 * keys set by a test are unset by resetConf after every test, so the tests do not depend on their
 * order.
 */
package com.nortevik.sql.execution

import com.nortevik.spark.advice.RandomSplitAdvice
import com.nortevik.sql.DatabricksSQLConf.{COLLAPSE_PARTIAL_AND_FINAL_AGGREGATES,
  SORT_BY_HASH_ENABLED, UNION_OPTIMIZATION_ENABLED}
import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor.RANDOM_SPLIT_ADVICE_ENABLED
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.execution.window.RunningWindowFunctionExec
import com.nortevik.sql.optimizer.SortByHash

import org.junit.jupiter.api.{AfterAll, AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.aggregate.Complete
import org.apache.spark.sql.execution.{SortExec, SQLExecution, UnionExec}
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec

/**
 * The planning strategies and physical rules that the program's sessions run: the strategies of
 * the session-state builder and the physical rules that the session's extensions add.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionPlanningJoinsSuite {

  /**
   * Set once by startSession and shared by all tests, since the class runs with one instance.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = spark = DatabricksTestSession.getOrCreate()

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Covers every key the tests set, rank-filter keys included. RANK_FILTER_SETTINGS is a val
   * declared below, and it is already initialised when JUnit calls this after a test.
   */
  @AfterEach
  def resetConf(): Unit = (Seq(RANDOM_SPLIT_ADVICE_ENABLED.key, SORT_BY_HASH_ENABLED.key,
    COLLAPSE_PARTIAL_AND_FINAL_AGGREGATES.key, UNION_OPTIMIZATION_ENABLED.key,
    "spark.sql.adaptive.enabled",
    "spark.sql.autoBroadcastJoinThreshold") ++ RANK_FILTER_SETTINGS).foreach(spark.conf.unset)

  @Test
  def aTopUnionWithLocalRowsAppendsThemOnTheDriver(): Unit = {
    val session = spark
    import session.implicits._
    // range(3) gives distributed rows and Seq(10L) one local row, so the top-level union has a
    // local-data side.
    val df = spark.range(3).toDF().union(Seq(10L).toDF("id"))
    assertTrue(df.queryExecution.executedPlan.isInstanceOf[UnionWithLocalDataExec])
    assertEquals(Seq(0L, 1L, 2L, 10L), df.collect().map(_.getLong(0)).toSeq.sorted)
  }

  @Test
  def aJoinOfTheTwoSplitsOfOneRandomSplitIsAdvised(): Unit = {
    // Both halves come from a single randomSplit of the same source, and they are then joined on
    // v.
    val Array(a, b) = spark.range(100).selectExpr("id * 7 % 100 AS v").randomSplit(Array(.5, .5))
    def join() = a.as("a").join(b.as("b"), a.col("v") === b.col("v"))
    val sc = spark.sparkContext
    // The advice store is keyed by execution id, so the test fixes one on this thread and reads it
    // back. It is cleared in finally so later queries on the thread do not carry it.
    sc.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, "-71")
    try {
      // Planning with the advice setting off records nothing for the id.
      join().queryExecution.executedPlan
      assertEquals(Nil, sc.adviceStore.getAdviceForExecutionId(-71))
      spark.conf.set(RANDOM_SPLIT_ADVICE_ENABLED.key, "true")
      // Planning alone, without collecting, records the advice.
      join().queryExecution.executedPlan
      assertEquals(Seq(RandomSplitAdvice), sc.adviceStore.getAdviceForExecutionId(-71))
    } finally {
      sc.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, null)
    }
  }

  @Test
  def aSortMergeJoinOnTwoKeysSortsByTheirHashFirst(): Unit = {
    // With adaptive execution and broadcast joins off, the join is planned as a sort-merge join
    // with a SortExec on each side.
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    spark.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
    val left = spark.range(200).selectExpr("id % 10 AS a", "id % 7 AS b")
    val right = spark.range(50).selectExpr("id % 10 AS a", "id % 7 AS b", "id AS c")
    // Row count without sort-by-hash, for comparison once the rule is on.
    val expected = left.join(right, Seq("a", "b")).count()

    spark.conf.set(SORT_BY_HASH_ENABLED.key, "true")
    val df = left.join(right, Seq("a", "b"))
    val sorts = df.queryExecution.executedPlan.collect { case s: SortExec => s }
    assertEquals(2, sorts.size)
    // On both sides the first sort key refers to the column SortByHash adds, named NEW_KEY_NAME.
    sorts.foreach(sort => assertEquals(SortByHash.NEW_KEY_NAME,
      sort.sortOrder.head.child.references.head.name))
    // The added hash column does not appear in the join's output columns.
    assertEquals(Seq("a", "b", "c"), df.columns.toSeq)
    assertEquals(expected, df.count())
  }

  @Test
  def aFinalAggregateOverItsPartialOneRunsAsOneCompleteAggregate(): Unit = {
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    val session = spark
    import session.implicits._
    // Repartitioning by the same expression used for grouping sets up the distribution the
    // grouping needs. The assertion below expects the final and partial aggregates to become one.
    def counts() = spark.range(100).repartition($"id" % 10).groupBy($"id" % 10).count()
    val expected = counts().collect().map(_.toString).sorted.toSeq

    spark.conf.set(COLLAPSE_PARTIAL_AND_FINAL_AGGREGATES.key, "true")
    val df = counts()
    val aggregates = df.queryExecution.executedPlan.collect { case a: HashAggregateExec => a }
    // Exactly one HashAggregateExec remains, and all of its aggregate expressions are in Complete
    // mode.
    assertEquals(Seq(Seq(Complete)), aggregates.map(_.aggregateExpressions.map(_.mode)))
    assertEquals(expected, df.collect().map(_.toString).sorted.toSeq)
  }

  /**
   * Plans a rank filter over the rows of `from` with the rank-filter settings on: the rows come
   * back as without them, and the running windows of its plan are local (true) or global (false)
   * in the order given.
   */
  private def assertRankFilterWindows(from: String, expectedIsLocal: Seq[Boolean]): Unit = {
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    val session = spark
    import session.implicits._
    (0 until 200).map(i => (i % 7, (i * 37) % 101)).toDF("g", "v").createOrReplaceTempView("t")
    val query = "SELECT g, v, rk FROM (SELECT g, v, rank() OVER (PARTITION BY g ORDER BY v) " +
      s"AS rk FROM $from) WHERE rk <= 3"
    // Expected rows are taken before the rank-filter settings are switched on.
    val expected = spark.sql(query).collect().map(_.toString).sorted.toSeq

    RANK_FILTER_SETTINGS.foreach(spark.conf.set(_, "true"))
    val df = spark.sql(query)
    val windows = df.queryExecution.executedPlan.collect { case w: RunningWindowFunctionExec => w }
    // collect visits nodes top-down, so the list gives isLocal from the uppermost window downward.
    assertEquals(expectedIsLocal, windows.map(_.isLocal))
    assertEquals(expected, df.collect().map(_.toString).sorted.toSeq)
  }

  @Test
  def aRankFilterIsPlannedAsLocalAndGlobalRunningWindows(): Unit =
    assertRankFilterWindows("t", Seq(false, true))

  @Test
  def aRankFilterOverRowsClusteredByItsPartitionKeepsOnlyTheGlobalWindow(): Unit =
    // No shuffle lies between the two windows, so the local one and its filter are dropped.
    assertRankFilterWindows("(SELECT * FROM t DISTRIBUTE BY g)", Seq(false))

  @Test
  def theAggregateAboveAUnionRunsInEachOfItsChildrenUnderAdaptiveExecution(): Unit = {
    // The union optimization is checked only under adaptive execution.
    spark.conf.set("spark.sql.adaptive.enabled", "true")
    def counts() = spark.range(10).union(spark.range(5)).groupBy("id").count()
    val expected = counts().collect().map(_.toString).sorted.toSeq

    spark.conf.set(UNION_OPTIMIZATION_ENABLED.key, "true")
    val df = counts()
    assertEquals(expected, df.collect().map(_.toString).sorted.toSeq)
    // The executed plan is an AdaptiveSparkPlanExec, so unions are searched inside the shuffle
    // query stages of its final plan.
    val adaptive = df.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec]
    val unions = adaptive.executedPlan.collect {
      case s: ShuffleQueryStageExec => s.plan.collect { case u: UnionExec => u }
    }.flatten
    // Each child of the union aggregates its own rows (in its own codegen stage).
    assertEquals(Seq(Seq(true, true)), unions.map(_.children.map(
      _.find(_.isInstanceOf[HashAggregateExec]).isDefined)))
  }

  /**
   * Switched to true by assertRankFilterWindows and unset again by resetConf.
   */
  private val RANK_FILTER_SETTINGS = Seq(
    "spark.databricks.sql.codegen.runningWindowFunctions.enabled",
    "spark.databricks.optimizer.rankFilterEarlyStop.enabled", "spark.databricks.photon.enabled")
}
