/*
 * Builds a hand-made plan tree of AggregatePart nodes over a LocalRelation, each wrapped with only
 * a numOutputRows metric. It then checks the rows in and out that AggregatePushdownUsage reads for
 * each part.
 */
package com.nortevik.sql.logging

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{AggregatePart, LocalRelation, LogicalPlan}
import org.apache.spark.sql.types.IntegerType

/**
 * The in/out rows of the final, last partial and pushed aggregate parts of an executed plan, as
 * the usage record collects them.
 */
class AggregatePushdownUsageSuite {

  private val key = AttributeReference("k", IntegerType)()
  private val scan = LocalRelation(key)

  private def part(isFinal: Boolean, child: LogicalPlan): AggregatePart =
    AggregatePart(Seq(key), Nil, isFinal, child)

  /**
   * Every field other than the logical plan, its name, the numOutputRows metric and the children
   * is left empty or zero.
   */
  private def node(
      logical: LogicalPlan,
      rows: Long,
      children: SparkPlanWithMetrics*): SparkPlanWithMetrics = SparkPlanWithMetrics(
    None, Some(logical), logical.nodeName, None,
    Map("numOutputRows" -> PlanMetricValues("numOutputRows", rows.toString, Seq(rows))),
    children, Nil, 0, None, None, Nil)

  @Test
  def finalLastPartialAndPushedPartsAreRecorded(): Unit = {
    val pushed = part(isFinal = false, scan)
    val lastPartial = part(isFinal = false, pushed)
    val finalPart = part(isFinal = true, lastPartial)
    val plan = node(finalPart, 3,
      node(lastPartial, 5,
        node(pushed, 20,
          node(scan, 100))))

    // A part's input rows are its child's output rows: the final part goes from 5 to 3, the last
    // partial from 20 to 5, and the pushed part from 100 to 20.
    val Some(Seq(usage)) = AggregatePushdownUsage(null, plan)
    assertEquals(Some(AggrInOutRows(Some(5), Some(3), None)), usage.finalAggr)
    assertEquals(Some(AggrInOutRows(Some(20), Some(5), None)), usage.lastPartialAggr)
    assertEquals(Some(Seq(AggrInOutRows(Some(100), Some(20), None))), usage.pushedAggrs)
  }

  @Test
  def aPlanWithoutFinalPartsRecordsNothing(): Unit = {
    // A plan with only a non-final part yields None rather than an empty record.
    assertEquals(None, AggregatePushdownUsage(null, node(part(isFinal = false, scan), 1)))
  }
}
