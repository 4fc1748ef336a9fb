package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.rules.{Rule, RuleId, UnknownRuleId}
import org.apache.spark.sql.catalyst.trees.TreeNode

/**
 * Base of the runtime's rules over logical plans and physical plans. A rule says when it applies
 * in `isEnabled` (read from `conf` each time it runs) and does its work in `rewrite`; when it is
 * disabled the plan is returned unchanged. Stock Spark's rule id collection holds none of the
 * runtime's rules, so they prune their transforms with the unknown rule id.
 */
abstract class DatabricksEdgeRule[T <: TreeNode[T]] extends Rule[T] {
  def isEnabled: Boolean

  def rewrite(plan: T): T

  override protected lazy val ruleId: RuleId = UnknownRuleId

  override def apply(plan: T): T = if (isEnabled) rewrite(plan) else plan
}
