/*
 * Exercises ValidatePhotonPlan both through a real adaptive query and by calling validate directly
 * on hand-built plans. Sessions start with adaptive execution and the row-to-columnar
 * incompatible-expression invariant both on. The hand-built plan is a project of input_file_name()
 * over a columnar-to-row transition of a row-to-columnar range, with a hook to insert a node in
 * between. The tests show that this plan is refused while the invariant is on and passes when it
 * is off or when a shuffle sits in between. The violation counters live on the ValidatePhotonPlan
 * object, so they are compared with values read beforehand, not with zero.
 */
package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkException
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Alias, InputFileName}
import org.apache.spark.sql.catalyst.optimizer.BuildRight
import org.apache.spark.sql.catalyst.plans.Inner
import org.apache.spark.sql.catalyst.plans.physical.{IdentityBroadcastMode, RoundRobinPartitioning}
import org.apache.spark.sql.execution.{ColumnarToRowExec, ProjectExec, RangeExec,
  RowToColumnarExec, SparkPlan}
import org.apache.spark.sql.execution.adaptive.InvalidAQEPlanException
import org.apache.spark.sql.execution.exchange.{BroadcastExchangeExec, ShuffleExchangeExec}
import org.apache.spark.sql.execution.joins.BroadcastNestedLoopJoinExec

import com.nortevik.sql.DatabricksSQLConf.ROW_TO_COLUMNAR_INCOMPATIBLE_EXPR_INVARIANT_ENABLED

/**
 * The Photon plan checks as the sessions of the start join them (a query stage preparation rule
 * of DatabricksSparkSession), and their branches.
 */
class ValidatePhotonPlanSuite {

  /**
   * Adaptive execution must be on for the first test to find an AdaptiveSparkPlan root.
   */
  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession(
      "local[1]",
      "spark.sql.adaptive.enabled" -> "true",
      ROW_TO_COLUMNAR_INCOMPATIBLE_EXPR_INVARIANT_ENABLED.key -> "true")(f)

  /**
   * Takes the RangeExec from sparkPlan, the physical plan before preparation rules run, so no
   * transition or codegen node wraps it.
   */
  private def range(spark: SparkSession): SparkPlan =
    spark.range(10).queryExecution.sparkPlan.collectFirst { case r: RangeExec => r }.get

  /** A project of input_file_name() over a row-to-columnar transition, with `between` inside. */
  private def inputFileOverRowToColumnar(
      spark: SparkSession)(between: SparkPlan => SparkPlan): SparkPlan = {
    // A columnar-to-row transition over a row-to-columnar one gives a row plan whose data passed
    // through the row-to-columnar transition.
    val rowToColumnar = RowToColumnarExec(range(spark))
    ProjectExec(Seq(Alias(InputFileName(), "file")()),
      between(ColumnarToRowExec(rowToColumnar)))
  }

  @Test
  def theSessionsAdaptivePlansPassTheChecks(): Unit = withSession { spark =>
    // Both counters are read before the query runs, because any other plan validated in the same
    // JVM can move them.
    val partialAggs = ValidatePhotonPlan.violatedPartialAggsCounter.get
    val broadcastJoins = ValidatePhotonPlan.violatedBroadcastJoinsCounter.get
    // A join of 100 and 10 rows followed by an aggregate gives adaptive plans with joins and
    // partial aggregates to check.
    val df = spark.range(100).join(spark.range(10), "id").groupBy("id").count()
    df.collect()
    assertTrue(df.queryExecution.executedPlan.toString.contains("AdaptiveSparkPlan"))
    // Unchanged counters show that no plan of this query raised a partial-aggregate or
    // broadcast-join violation.
    assertEquals(partialAggs, ValidatePhotonPlan.violatedPartialAggsCounter.get)
    assertEquals(broadcastJoins, ValidatePhotonPlan.violatedBroadcastJoinsCounter.get)
  }

  @Test
  def anInputFileExpressionOverARowToColumnarTransitionIsRefusedWhenEnabled(): Unit =
    withSession { spark =>
      val plan = inputFileOverRowToColumnar(spark)(identity)
      // validate throws a SparkException whose message names input_file_name.
      val e = assertThrows(classOf[SparkException], () => ValidatePhotonPlan.validate(plan))
      assertTrue(e.getMessage.contains("input_file_name"), e.getMessage)

      // With the invariant off, validate accepts the very same plan without throwing.
      spark.conf.set(ROW_TO_COLUMNAR_INCOMPATIBLE_EXPR_INVARIANT_ENABLED.key, "false")
      ValidatePhotonPlan.validate(plan)
    }

  @Test
  def anExchangeStartsTheInputFileSearchAgain(): Unit = withSession { spark =>
    val plan = inputFileOverRowToColumnar(spark) { below =>
      // A shuffle between the project and the transitions starts the search again, so the
      // expression above it no longer ties to the row-to-columnar node below, and validate passes.
      ShuffleExchangeExec(RoundRobinPartitioning(2), below)
    }
    ValidatePhotonPlan.validate(plan)
  }

  @Test
  def aRowJoinOverAColumnarBroadcastIsRefusedAndCounted(): Unit = withSession { spark =>
    val before = ValidatePhotonPlan.violatedBroadcastJoinsCounter.get
    // A row-to-columnar build broadcast to a row-based nested-loop join is the mismatch that
    // validate refuses.
    val build = BroadcastExchangeExec(IdentityBroadcastMode, RowToColumnarExec(range(spark)))
    val join = BroadcastNestedLoopJoinExec(range(spark), build, BuildRight, Inner, None)
    val e = assertThrows(classOf[InvalidAQEPlanException[_]],
      () => ValidatePhotonPlan.validate(join))
    assertTrue(e.getMessage.contains("Broadcast joins"), e.getMessage)
    // The refusal raises the broadcast-join counter by exactly one.
    assertEquals(before + 1, ValidatePhotonPlan.violatedBroadcastJoinsCounter.get)

    // A row-based build plan fits the row-based join.
    ValidatePhotonPlan.validate(join.copy(right = build.copy(child = range(spark))))
    // The row-based build passes and leaves the counter where it was, so only refusals are
    // counted.
    assertEquals(before + 1, ValidatePhotonPlan.violatedBroadcastJoinsCounter.get)
  }
}
