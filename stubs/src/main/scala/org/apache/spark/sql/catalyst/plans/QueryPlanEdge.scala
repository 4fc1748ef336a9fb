// Stand-in for the private Spark fork, which added walks and transforms that reach into subqueries
// (and bottom-up transforms of all expressions) to QueryPlan. Stock Spark 3.4 lacks them; callers
// on logical and physical plans import `org.apache.spark.sql.catalyst.plans.QueryPlanEdge._`.
package org.apache.spark.sql.catalyst.plans

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.rules.{RuleId, UnknownRuleId}
import org.apache.spark.sql.catalyst.trees.TreePatternBits

object QueryPlanEdge {
  implicit class QueryPlanEdgeOps[PlanType <: QueryPlan[PlanType]](plan: PlanType) {
    /** Runs `f` on every node of the plan and, recursively, of the plans of its subqueries. */
    def foreachWithSubqueries(f: PlanType => Unit): Unit = {
      plan.foreach { p =>
        f(p)
        p.subqueries.foreach(_.foreachWithSubqueries(f))
      }
    }

    /** Runs `rule` on all expressions of the plan and of the plans of its subqueries. */
    def transformAllExpressionsWithSubqueries(
        rule: PartialFunction[Expression, Expression]): PlanType = {
      plan.transformWithSubqueries {
        case p => p.transformExpressions(rule)
      }
    }

    /** Runs `rule` bottom-up on all expressions of the plan, from the leaves up. */
    def transformAllExpressionsUp(rule: PartialFunction[Expression, Expression]): PlanType = {
      plan.transformUp {
        case p => p.transformExpressionsUp(rule)
      }
    }

    /** Runs `rule` bottom-up on all expressions of the nodes that `cond` lets through. */
    def transformAllExpressionsUpWithPruning(
        cond: TreePatternBits => Boolean,
        ruleId: RuleId = UnknownRuleId)(
        rule: PartialFunction[Expression, Expression]): PlanType = {
      plan.transformUpWithPruning(cond, ruleId) {
        case p => p.transformExpressionsUpWithPruning(cond, ruleId)(rule)
      }
    }
  }
}
