package com.nortevik.sql.optimizer

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf.Optimizer.{DELTA_TABLE_FILES_THRESHOLD,
  DELTA_TABLE_SIZE_THRESHOLD, DYNAMIC_FILE_PRUNING, DYNAMIC_FILTER_PROPAGATION,
  GENERATE_PREDICATES_THROUGH_TRANSIITVE_CLOSURE}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.DynamicPruningSubquery

import org.junit.jupiter.api.{AfterAll, AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.plans.LeftSemi
import org.apache.spark.sql.catalyst.plans.logical.{Filter, Join, LogicalPlan}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.internal.SQLConf

/**
 * Dynamic filter propagation, as the "DynamicFilterPropagation" batch of DatabricksEdge runs it:
 * in a join of three inputs, a small selectively filtered input that reaches a large table only
 * through another join prunes the table's files, through a semi join made up for it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DynamicFilterPropagationSuite {

  private var spark: SparkSession = _
  private var table: String = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    spark.conf.set(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key, "2000")
    table = new File(Files.createTempDirectory("filter-propagation").toFile, "t").getPath
    spark.range(2000).repartition(20).write.format("delta").save(table)
  }

  @AfterAll
  def resetThreshold(): Unit = spark.conf.unset(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key)

  @AfterEach
  def resetConf(): Unit = Seq(DYNAMIC_FILTER_PROPAGATION, DYNAMIC_FILE_PRUNING,
    GENERATE_PREDICATES_THROUGH_TRANSIITVE_CLOSURE, DELTA_TABLE_FILES_THRESHOLD,
    DELTA_TABLE_SIZE_THRESHOLD).foreach(entry => spark.conf.unset(entry.key))

  private def enable(): Unit = {
    spark.conf.set(DYNAMIC_FILTER_PROPAGATION.key, "true")
    spark.conf.set(DYNAMIC_FILE_PRUNING.key, "true")
    spark.conf.set(GENERATE_PREDICATES_THROUGH_TRANSIITVE_CLOSURE.key, "true")
    spark.conf.set(DELTA_TABLE_FILES_THRESHOLD.key, "10")
    spark.conf.set(DELTA_TABLE_SIZE_THRESHOLD.key, "1")
  }

  /** The table joined to a larger unfiltered input, which is joined to a small filtered one. */
  private def threeWayJoinFrame(): DataFrame = {
    val fact = spark.read.format("delta").load(table)
    val other = spark.range(1000).toDF("j")
    val small = spark.range(100).where("id < 3").toDF("k")
    fact.join(other, fact("id") === other("j")).join(small, other("j") === small("k"))
  }

  /** The optimized plan of the three-way join, with the session's own batch of the rule off. */
  private def threeWayJoin(): LogicalPlan = {
    spark.conf.set(SQLConf.OPTIMIZER_EXCLUDED_RULES.key, DynamicFilterPropagation().ruleName)
    try threeWayJoinFrame().queryExecution.optimizedPlan
    finally spark.conf.unset(SQLConf.OPTIMIZER_EXCLUDED_RULES.key)
  }

  private def semiJoins(plan: LogicalPlan): Seq[Join] =
    plan.collect { case j @ Join(_, _, LeftSemi, _, _) => j }

  private def pruningFilters(plan: LogicalPlan): Seq[DynamicPruningSubquery] = plan.collect {
    case Filter(d: DynamicPruningSubquery, _) => d
  }

  @Test
  def theSmallInputPrunesTheTableThroughASemiJoin(): Unit = {
    enable()
    val plan = threeWayJoin()
    val propagated = DynamicFilterPropagation()(plan)
    val filters = pruningFilters(propagated)
    assertEquals(1, filters.size)
    assertEquals(Seq("id"), filters.head.pruningKey.references.toSeq.map(_.name))
    val made = semiJoins(propagated)
    assertEquals(1, made.size)
    assertTrue(made.head.hint.madeUpForDynamicPruning)
    assertEquals(Seq("k"), made.head.right.output.map(_.name))
    // Run again, the rule finds the filter it made and adds none.
    assertEquals(1, pruningFilters(DynamicFilterPropagation()(propagated)).size)
    // The session's own batch makes the same semi join.
    assertEquals(Seq("k"), semiJoins(threeWayJoinFrame().queryExecution.optimizedPlan)
      .flatMap(_.right.output.map(_.name)))
  }

  @Test
  def twoInputsOrTheRuleOffLeaveThePlan(): Unit = {
    val plan = threeWayJoin()
    assertSame(plan, DynamicFilterPropagation()(plan))
    enable()
    val fact = spark.read.format("delta").load(table)
    val small: DataFrame = spark.range(100).where("id < 3").toDF("k")
    val twoWay = fact.join(small, fact("id") === small("k")).queryExecution.optimizedPlan
    assertTrue(pruningFilters(DynamicFilterPropagation()(twoWay)).isEmpty)
  }
}
