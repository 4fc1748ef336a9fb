package com.nortevik.sql.optimizer

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{And, Expression, Literal}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan, Sort}

import com.nortevik.sql.expressions.DynamicPruningSubquery

/**
 * Dynamic pruning subqueries over a scan that share a build query but prune on different keys of
 * its broadcast all get the set of those keys, once the flag is on.
 */
class CollectDynamicPruningBroadcastKeysSuite {

  private val flag = "spark.databricks.optimizer.dynamicPartitionPruning.reuseSubqueryDuplicate"

  private def spark: SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[1]")
    .setAppName("CollectDynamicPruningBroadcastKeysSuite")
    .set("spark.ui.enabled", "false"))

  /** A new session of the runtime, active on this thread, with the flag set as given. */
  private def session(flagOn: Boolean): SparkSession = {
    val session = spark.newSession()
    SparkSession.setActiveSession(session)
    session.conf.set(flag, flagOn)
    session
  }

  /** The relation of a Parquet directory with columns a and b. */
  private def parquetScan(session: SparkSession): LogicalPlan = {
    val dir = Files.createTempDirectory("dpp-keys").resolve("t").toString
    session.range(3).selectExpr("id AS a", "id AS b").write.parquet(dir)
    session.read.parquet(dir).queryExecution.analyzed
  }

  private def subquery(
      scan: LogicalPlan, column: Int, keyIndex: Int, buildQueryId: Long,
      onlyInBroadcast: Boolean = false): DynamicPruningSubquery =
    DynamicPruningSubquery(scan.output(column), None, Seq(Literal(1L), Literal(2L), Literal(3L)),
      keyIndex, onlyInBroadcast, buildQueryId)

  private def subqueries(plan: LogicalPlan): Seq[DynamicPruningSubquery] =
    plan.flatMap(_.expressions.flatMap(_.collect { case s: DynamicPruningSubquery => s }))

  private def filter(scan: LogicalPlan, conditions: Expression*): LogicalPlan =
    Filter(conditions.reduce(And), scan)

  @Test
  def theSessionsOptimizerGivesEachSubqueryAllKeysOfItsBuildQuery(): Unit = {
    val session = this.session(flagOn = false)
    val scan = parquetScan(session)
    val plan = filter(scan, subquery(scan, 0, 0, 7L), subquery(scan, 1, 2, 7L))
    def optimized: Seq[DynamicPruningSubquery] =
      subqueries(session.sessionState.optimizer.execute(plan))

    // Off by default.
    assertEquals(Seq(Nil, Nil), optimized.map(_.broadcastKeyIndices))
    session.conf.set(flag, "true")
    assertEquals(Seq(Seq(0, 2), Seq(0, 2)), optimized.map(_.broadcastKeyIndices.sorted))
  }

  @Test
  def subqueriesOfOtherBuildQueriesOrOfOneKeyStayAsTheyAre(): Unit = {
    val session = this.session(flagOn = true)
    val scan = parquetScan(session)
    val rewritten = CollectDynamicPruningBroadcastKeys(filter(scan,
      subquery(scan, 0, 0, 7L), subquery(scan, 1, 1, 8L), subquery(scan, 1, 1, 8L)))
    assertEquals(Seq(Nil, Nil, Nil), subqueries(rewritten).map(_.broadcastKeyIndices))
  }

  @Test
  def subqueriesOnlyInTheBroadcastAreNeitherCountedNorRewritten(): Unit = {
    val session = this.session(flagOn = true)
    val scan = parquetScan(session)
    val rewritten = CollectDynamicPruningBroadcastKeys(filter(scan,
      subquery(scan, 0, 0, 7L), subquery(scan, 1, 2, 7L, onlyInBroadcast = true)))
    assertEquals(Seq(Nil, Nil), subqueries(rewritten).map(_.broadcastKeyIndices))
  }

  @Test
  def subqueriesAboveANodeThatIsNotAScanAreNotCounted(): Unit = {
    val session = this.session(flagOn = true)
    val scan = parquetScan(session)
    // A filter over a sort is not a filter of a scan: its subquery adds no key to build query 7.
    val sorted = Sort(Nil, global = false,
      filter(scan, subquery(scan, 0, 0, 7L)))
    val rewritten = CollectDynamicPruningBroadcastKeys(
      filter(sorted, subquery(scan, 1, 2, 7L)))
    assertEquals(Seq(Nil, Nil), subqueries(rewritten).map(_.broadcastKeyIndices))
  }
}
