package org.apache.spark.sql.execution.streaming

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.{CollapseCodegenStages, QueryExecution,
  QueryExecutionEdge, SparkPlan}

import com.nortevik.sql.DatabricksTestSession

/**
 * The wrappers the streaming planning puts around its own rules and strategies flag the query
 * execution only when a wrapped rule changed the plan or a wrapped strategy planned it, and only
 * with rule accountability on.
 */
class StreamingSpecificRuleWrapperSuite {

  private def flagged(qe: QueryExecution): Boolean = {
    val field = QueryExecutionEdge.getClass.getDeclaredFields
      .find(_.getName.endsWith("streamingPlansAppliedTo")).get
    field.setAccessible(true)
    field.get(QueryExecutionEdge).asInstanceOf[java.util.Map[QueryExecution, _]].containsKey(qe)
  }

  @Test
  def onlyAWrappedRuleThatChangesThePlanFlagsTheExecution(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val identity = new Rule[SparkPlan] { def apply(plan: SparkPlan): SparkPlan = plan }
    val qe = spark.range(3).filter("id > 0").queryExecution
    val plan = qe.sparkPlan

    assertSame(identity, StreamingSpecificRuleWrapper.wrapRule(identity, qe, false))
    StreamingSpecificRuleWrapper.wrapRule(identity, qe, true)(plan)
    assertFalse(flagged(qe))

    val codegen = StreamingSpecificRuleWrapper.wrapRule(CollapseCodegenStages(), qe, true)
    assertEquals(CollapseCodegenStages().ruleName, codegen.ruleName)
    codegen(plan)
    assertTrue(flagged(qe))
  }

  @Test
  def onlyAWrappedStrategyThatPlansFlagsTheExecution(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val planner = spark.sessionState.planner
    val qe = spark.range(3).queryExecution
    val stateful = planner.StatefulAggregationStrategy

    assertSame(stateful, StreamingSpecificStrategyWrapper.wrapStrategy(stateful, qe, false))
    // The stateful strategy plans no batch query.
    assertTrue(StreamingSpecificStrategyWrapper.wrapStrategy(stateful, qe, true)(qe.optimizedPlan)
      .isEmpty)
    assertFalse(flagged(qe))

    val basic = StreamingSpecificStrategyWrapper.wrapStrategy(planner.BasicOperators, qe, true)
    assertTrue(basic(qe.optimizedPlan).nonEmpty)
    assertTrue(flagged(qe))
  }
}
