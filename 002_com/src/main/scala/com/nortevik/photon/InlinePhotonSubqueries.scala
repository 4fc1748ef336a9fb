package com.nortevik.photon

import org.apache.spark.sql.catalyst.expressions.EmptyRow
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.expressions.PredicateHelper
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.CurrentOrigin
import org.apache.spark.sql.execution.ScalarSubquery
import org.apache.spark.sql.execution.SparkPlan

object InlinePhotonSubqueries extends Rule[SparkPlan] with PredicateHelper {

  override def apply(plan: SparkPlan): SparkPlan = {
    var result = inlineSubqueries(plan)
    // Runs the rest rules and recreates Photon expressions if subquery is inlined
    if (!plan.fastEquals(result)) {
      // Folding runs only when inlining changed something, and recompiling comes last so the
      // Photon expressions are rebuilt from the already folded literals.
      result = recreatePhotonExprs(foldConstants(result))
      logDebug(s"""
         |=== Before Subquery Inlining ===
         |$plan
         |=== After Subquery Inlining ===
         |$result
        """.stripMargin)
      result
    } else {
      // Otherwise do nothing
      plan
    }
  }

  /**
   * Similar to [[org.apache.spark.sql.catalyst.trees.TreeNode#transformDown]] but only visits
   * photon nodes: (1) transform the current node. (2) transform the children that are photon
   * nodes. (3) copy metrics if the resulting node differs from the original one.
   */
  def transformPhotonizedNodes(node: SparkPlan)
      (rule: PartialFunction[SparkPlan, SparkPlan]): SparkPlan = {

    // Transform current node.
    val afterRule = CurrentOrigin.withOrigin(node.origin) {
      // Nodes the rule does not match come back as the same object, so the fastEquals check below
      // sees them as unchanged.
      rule.applyOrElse(node, identity[SparkPlan])
    }

    val plan = if (node.fastEquals(afterRule)) {
      // If the current node is unchanged, only transform children.
      node.mapChildren {
        case c: PhotonizedNode => transformPhotonizedNodes(c)(rule)
        case other => other
      }
    } else {
      // If the current node changed, copy its tags and transform its children too.
      afterRule.copyTagsFrom(node)
      afterRule.mapChildren {
        case c: PhotonizedNode => transformPhotonizedNodes(c)(rule)
        case other => other
      }
    }

    // Whenever anything in the subtree changes, both the old and new node at this level must be
    // photon nodes, or the require throws. A non-photon root works only if nothing under it
    // changes.
    if (!plan.fastEquals(node)) {
      // If there is a new node after transform, copy metrics. It should be called after the
      // mapChildren() so that metrics can be copied from and onto photon nodes that are inside
      // photon transitions.
      require(plan.isInstanceOf[PhotonizedNode], "photon node is expected")
      require(node.isInstanceOf[PhotonizedNode], "photon node is expected")
      plan.asInstanceOf[PhotonizedNode].copyMetricsFrom(node.asInstanceOf[PhotonizedNode])
    }

    plan
  }

  /** Inline all the inner subqueries: replace scalar subquery by literal expressions. */
  private def inlineSubqueries(plan: SparkPlan) = {
    transformPhotonizedNodes(plan) {
      case n: PhotonizedNode =>
        n.transformExpressionsUp {
          // The subquery is read with no input row. The literal keeps the subquery's data type, so
          // a null result becomes a typed null literal.
          case s: ScalarSubquery => Literal.create(s.eval(EmptyRow), s.dataType)
        }
    }
  }

  /** Fold constants aggressively */
  private def foldConstants(plan: SparkPlan) = {
    transformPhotonizedNodes(plan) {
      case n: PhotonizedNode =>
        n.transformExpressionsUp {
          // Literals are foldable too. Matching them first keeps them as they are instead of
          // evaluating each one into a new literal.
          case l: Literal => l
          // The traversal is bottom-up, so children are folded before their parent. For example,
          // `(1 + 2) * 3` becomes `3 * 3` and then `9`.
          case e if e.foldable => Literal.create(e.eval(EmptyRow), e.dataType)
        }
    }
  }

  /** Recreate Photon expressions in photon nodes so that updated literals can take effect. */
  private def recreatePhotonExprs(plan: SparkPlan) = {
    transformPhotonizedNodes(plan) {
      case n: PhotonizedNode => n.withRecompiledExprs()
    }
  }
}
