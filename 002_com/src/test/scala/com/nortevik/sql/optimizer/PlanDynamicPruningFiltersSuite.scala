package com.nortevik.sql.optimizer

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.DynamicPruningSubquery

import org.junit.jupiter.api.{AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{DynamicPruningExpression, EqualTo, LessThan,
  Literal}
import org.apache.spark.sql.catalyst.plans.Inner
import org.apache.spark.sql.catalyst.plans.logical.{Filter, HintInfoEdge, Join, JoinHint,
  LogicalPlan}
import org.apache.spark.sql.execution.{FilterExec, InSubqueryExecEdge, SparkPlan,
  SubqueryBroadcastLike}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.joins.BroadcastHashJoinExec
import org.apache.spark.sql.internal.SQLConf

/**
 * The runtime's dynamic pruning filters, as its sessions plan them: a filter whose id a join's
 * build side carries becomes a filter by the distinct keys of that side, with or without adaptive
 * execution, or by the keys of its broadcast; one without such a join keeps every row.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlanDynamicPruningFiltersSuite extends AdaptiveSparkPlanHelper {

  private var spark: SparkSession = _
  private var table: String = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    table = new File(Files.createTempDirectory("dynamic-pruning").toFile, "t").getPath
    spark.range(100).toDF("a").write.parquet(table)
  }

  @AfterEach
  def resetConf(): Unit = {
    spark.conf.unset(SQLConf.ADAPTIVE_EXECUTION_ENABLED.key)
    spark.conf.unset(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key)
  }

  /**
   * `a JOIN range(10) AS b WHERE b < 3 ON a = b`, with `a` a table of the numbers below 100 whose
   * scan has a dynamic pruning filter of id `filterId` by the join's `b` key; the `b` side
   * carries the id `hintId`.
   */
  private def prunedJoin(filterId: Long, hintId: Long): LogicalPlan = {
    val fact = spark.read.parquet(table).queryExecution.analyzed
    val dim = spark.range(10).toDF("b").queryExecution.analyzed
    val (a, b) = (fact.output.head, dim.output.head)
    val pruning = DynamicPruningSubquery(a, None, Seq(b), 0, false, filterId)
    Join(Filter(pruning, fact), Filter(LessThan(b, Literal(3L)), dim), Inner, Some(EqualTo(a, b)),
      JoinHint(None, Some(HintInfoEdge(dynamicPruningFilterId = Some(hintId)))))
  }

  /** Runs `plan` through the session; its rows and its executed plan. */
  private def run(plan: LogicalPlan): (Seq[Long], SparkPlan) = {
    val execution = spark.sessionState.executePlan(plan)
    val rows = execution.executedPlan.executeCollect().map(_.getLong(0)).toSeq.sorted
    (rows, execution.executedPlan)
  }

  private def pruningFilters(plan: SparkPlan): Seq[DynamicPruningExpression] =
    collect(plan) { case f: FilterExec => f.condition }.flatMap(_.collect {
      case d: DynamicPruningExpression => d
    })

  private def assertPrunedByTheBuildSidesKeys(): Unit = {
    val (rows, plan) = run(prunedJoin(7, 7))
    assertEquals(Seq(0L, 1L, 2L), rows)
    val Seq(DynamicPruningExpression(in: InSubqueryExecEdge)) = pruningFilters(plan)
    assertEquals(Seq(0L, 1L, 2L), in.values().get.toSeq.map(_.asInstanceOf[Long]).sorted)
  }

  @Test
  def aFilterOfAJoinsIdIsPlannedAsTheKeysOfItsBuildSide(): Unit = {
    spark.conf.set(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key, "-1")
    assertPrunedByTheBuildSidesKeys()
  }

  @Test
  def withoutAdaptiveExecutionTheFilterIsPlannedTheSameWay(): Unit = {
    spark.conf.set(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key, "-1")
    spark.conf.set(SQLConf.ADAPTIVE_EXECUTION_ENABLED.key, "false")
    assertPrunedByTheBuildSidesKeys()
  }

  @Test
  def aFilterOfSparksBroadcastHashJoinReadsTheKeysOfItsBroadcast(): Unit = {
    // The join broadcasts its build side; once adaptive execution ran it as a stage, the filter
    // reads the keys of that broadcast.
    val (rows, plan) = run(prunedJoin(7, 7))
    assertEquals(Seq(0L, 1L, 2L), rows)
    assertTrue(collect(plan) { case j: BroadcastHashJoinExec => j }.nonEmpty, plan.toString)
    val Seq(DynamicPruningExpression(in: InSubqueryExecEdge)) = pruningFilters(plan)
    assertTrue(in.plan.isInstanceOf[SubqueryBroadcastLike], in.plan.toString)
    assertEquals(Seq(0L, 1L, 2L), in.values().get.toSeq.map(_.asInstanceOf[Long]).sorted)
  }

  @Test
  def aFilterWhoseIdNoJoinCarriesKeepsEveryRow(): Unit = {
    spark.conf.set(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key, "-1")
    val (rows, plan) = run(prunedJoin(7, 8))
    assertEquals(Seq(0L, 1L, 2L), rows)
    assertEquals(Seq(DynamicPruningExpression(Literal.TrueLiteral)), pruningFilters(plan))
  }
}
