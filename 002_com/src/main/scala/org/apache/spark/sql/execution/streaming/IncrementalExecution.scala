/*
 * Wraps physical-plan rules and planner strategies so that a QueryExecution is flagged through
 * setStreamingPlansApplied when one of them actually takes effect. The wrappers return results
 * unchanged and only add that side effect on exec. The companion factories add a wrapper only when
 * accountability is enabled, otherwise handing back the original rule or strategy.
 */
package org.apache.spark.sql.execution.streaming

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.execution.QueryExecutionEdge._
import org.apache.spark.sql.Strategy

// Flags the query execution whenever the wrapped rule changes the plan.
case class StreamingSpecificRuleWrapper(rule: Rule[SparkPlan], exec: QueryExecution)
  extends Rule[SparkPlan] {
  /**
   * Reuses the wrapped rule's name so the wrapper is reported under it.
   */
  override val ruleName: String = rule.ruleName

  override def apply(plan: SparkPlan): SparkPlan = {
    rule(plan) match {
      // An unchanged plan tree leaves exec unflagged.
      case ret if !ret.fastEquals(plan) =>
        exec.setStreamingPlansApplied()
        ret
      case ret => ret
    }
  }
}

object StreamingSpecificRuleWrapper {
  def wrapRule(rule: Rule[SparkPlan], exec: QueryExecution,
               ruleAccountabilityEnabled: Boolean): Rule[SparkPlan] = {
    if (ruleAccountabilityEnabled)
      StreamingSpecificRuleWrapper(rule, exec)
    else
      rule
  }
}

// Flags the query execution whenever the wrapped strategy produces any plan.
case class StreamingSpecificStrategyWrapper(strategy: Strategy, exec: QueryExecution)
  extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = {
    strategy(plan) match {
      // An empty result means the strategy did not apply, so no flag is set.
      case t if t.nonEmpty => exec.setStreamingPlansApplied()
        t
      case t => t
    }
  }
}

object StreamingSpecificStrategyWrapper {
  def wrapStrategy(strategy: Strategy, exec: QueryExecution,
                   ruleAccountabilityEnabled: Boolean): Strategy = {
    if (ruleAccountabilityEnabled)
      StreamingSpecificStrategyWrapper(strategy, exec)
    else
      strategy
  }
}
