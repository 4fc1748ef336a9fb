package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksSQLConf.Optimizer.AGGREGATE_PUSHDOWN_ENABLED
import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.CatalystTypeConverters
import org.apache.spark.sql.catalyst.optimizer.{CollapseProject, ColumnPruning, CombineFilters,
  PushDownPredicates, RemoveNoopOperators, RemoveRedundantAggregates, RemoveRedundantAliases}
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, AggregatePart, LogicalPlan,
  ReturnAnswer}
import org.apache.spark.sql.catalyst.rules.RuleExecutor
import org.apache.spark.sql.execution.exchange.EnsureRequirements

/**
 * The "AggregatePushdown" and "Eliminate Redundant AggregatePart" batches of DatabricksEdge: a
 * partial aggregate goes below an inner join, the session's planner plans both parts, and the
 * query gives the rows of the unrewritten one; a pushed part that merges no rows is taken back.
 */
class AggregatePushdownSuite {

  private var spark: SparkSession = _

  @BeforeEach
  def createViews(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    // Facts with null values; dimension keys that repeat, so a fact row meets several rows.
    spark.range(40).selectExpr("id % 6 AS k",
      "IF(id % 7 = 0, NULL, CAST(id AS INT)) AS v", "id / 3.0 AS w")
      .createOrReplaceTempView("pushdown_facts")
    spark.range(8).selectExpr("id % 5 AS k", "CONCAT('n', CAST(id % 3 AS STRING)) AS name")
      .createOrReplaceTempView("pushdown_dims")
  }

  @AfterEach
  def resetConf(): Unit = spark.conf.unset(AGGREGATE_PUSHDOWN_ENABLED.key)

  /** The optimized plan of the query, with the pushdown rules off. */
  private def optimized(sql: String): LogicalPlan = spark.sql(sql).queryExecution.optimizedPlan

  private def pushDown(plan: LogicalPlan): LogicalPlan = {
    spark.conf.set(AGGREGATE_PUSHDOWN_ENABLED.key, "true")
    AggregatePushdown(plan)
  }

  private def parts(plan: LogicalPlan): Seq[Boolean] =
    plan.collect { case p: AggregatePart => p.isFinalAggregate }

  /** The rows of a plan, planned by the session's planner. */
  private def run(plan: LogicalPlan): Seq[String] = {
    val physical = spark.sessionState.planner.plan(ReturnAnswer(plan)).next()
    val toRow = CatalystTypeConverters.createToScalaConverter(plan.schema)
    EnsureRequirements().apply(physical).executeCollect()
      .map(toRow(_).toString).toSeq.sorted
  }

  private def expected(sql: String): Seq[String] =
    spark.sql(sql).collect().map(_.toString).toSeq.sorted

  private def assertPushedWithSameRows(sql: String): Unit = {
    val rows = expected(sql)
    val plan = pushDown(optimized(sql))
    assertEquals(Seq(true, false), parts(plan), plan.treeString)
    assertEquals(rows, run(plan))
  }

  @Test
  def partialAggregateGoesBelowTheJoinWithTheSameRows(): Unit = {
    // The aggregated columns come from the left side, which becomes the right side of the join.
    assertPushedWithSameRows("SELECT d.name, d.k + 1 AS k1, SUM(f.v), COUNT(*), COUNT(f.v), " +
      "AVG(f.w), MIN(f.v), MAX(f.w) FROM pushdown_facts f JOIN pushdown_dims d ON f.k = d.k " +
      "GROUP BY d.name, d.k + 1")
    // They come from the right side, with no grouping keys.
    assertPushedWithSameRows("SELECT SUM(f.v), COUNT(*) FROM pushdown_dims d " +
      "JOIN pushdown_facts f ON f.k = d.k")
    // A join that meets no rows still gives the one row of the aggregate.
    assertPushedWithSameRows("SELECT SUM(f.v), COUNT(*) FROM pushdown_dims d " +
      "JOIN pushdown_facts f ON f.k = d.k + 100")
  }

  @Test
  def aggregatesThatCannotBeMergedAfterTheJoinStay(): Unit = {
    val sql = "SELECT d.name, SUM(f.v) FROM pushdown_facts f JOIN pushdown_dims d " +
      "ON f.k = d.k GROUP BY d.name"
    // Off by default.
    assertEquals(Nil, parts(AggregatePushdown(optimized(sql))))
    Seq(
      "SELECT d.name, SUM(DISTINCT f.v) FROM pushdown_facts f JOIN pushdown_dims d " +
        "ON f.k = d.k GROUP BY d.name",
      "SELECT d.name, SUM(f.v + d.k) FROM pushdown_facts f JOIN pushdown_dims d " +
        "ON f.k = d.k GROUP BY d.name",
      "SELECT d.name, COLLECT_LIST(f.v) FROM pushdown_facts f JOIN pushdown_dims d " +
        "ON f.k = d.k GROUP BY d.name",
      "SELECT d.name, SUM(f.v) FROM pushdown_facts f LEFT JOIN pushdown_dims d " +
        "ON f.k = d.k GROUP BY d.name"
    ).foreach(query => assertEquals(Nil, parts(pushDown(optimized(query))), query))
  }

  @Test
  def pushedPartThatMergesNoRowsIsTakenBack(): Unit = {
    // The pushed side is already grouped on the join key: its partial part merges no rows.
    val sql = "SELECT s.k, SUM(s.t) FROM " +
      "(SELECT k, SUM(v) AS t FROM pushdown_facts GROUP BY k) s " +
      "JOIN pushdown_dims d ON s.k = d.k GROUP BY s.k"
    val rows = expected(sql)
    val pushed = pushDown(optimized(sql))
    assertEquals(Seq(true, false), parts(pushed), pushed.treeString)
    val eliminated = EliminateRedundantAggregatePart(pushed)
    assertEquals(Nil, parts(eliminated), eliminated.treeString)
    assertEquals(2, eliminated.collect { case a: Aggregate => a }.length)
    assertEquals(rows, run(eliminated))

    // A part that merges rows stays.
    val merging = pushDown(optimized("SELECT d.name, SUM(f.v) FROM pushdown_facts f " +
      "JOIN pushdown_dims d ON f.k = d.k GROUP BY d.name"))
    assertEquals(Seq(true, false), parts(EliminateRedundantAggregatePart(merging)))
  }

  /** The post-hoc batches of DatabricksEdge from "AggregatePushdown" on, in their order. */
  private object PostHocBatches extends RuleExecutor[LogicalPlan] {
    override protected def batches: Seq[Batch] = Seq(
      Batch("AggregatePushdown", Once, AggregatePushdown),
      Batch("GroupBy chain optimization", Once, OptimizeGroupByChain),
      Batch("Optimize flattened subqueries", FixedPoint(100), PushDownPredicates,
        ColumnPruning, CombineFilters, CollapseProject, RemoveRedundantAliases,
        RemoveNoopOperators),
      Batch("Eliminate Redundant AggregatePart", Once, EliminateRedundantAggregatePart),
      Batch("Optimize Array Size and Null Check", FixedPoint(100), OptimizeArraySize,
        OptimizeArrayNullCheck),
      Batch("Remove Redundant AggregateParts", FixedPoint(100), RemoveRedundantAggregates),
      Batch("Specialize Expressions", Once, SpecializeScalaUDF))
  }

  @Test
  def pushedPartsOutlastTheBatchesThatFollow(): Unit = {
    Seq(
      "SELECT d.name, SUM(f.v), AVG(f.w), size(array(d.name)) FROM pushdown_facts f " +
        "JOIN pushdown_dims d ON f.k = d.k WHERE f.v > 3 GROUP BY d.name" -> Seq(true, false),
      "SELECT s.k, SUM(s.t) FROM (SELECT k, SUM(v) AS t FROM pushdown_facts GROUP BY k) s " +
        "JOIN pushdown_dims d ON s.k = d.k GROUP BY s.k" -> Nil
    ).foreach { case (sql, expectedParts) =>
      val rows = expected(sql)
      spark.conf.set(AGGREGATE_PUSHDOWN_ENABLED.key, "true")
      val plan = PostHocBatches.execute(optimized(sql))
      assertEquals(expectedParts, parts(plan), plan.treeString)
      assertEquals(rows, run(plan))
    }
  }
}
