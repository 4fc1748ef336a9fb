// Stand-in for the private Spark fork's addition to PredicateHelper: isSelectiveFilterOverLeaf,
// which stock Spark 3.4 keeps private in InjectRuntimeFilter. Callers that mix in PredicateHelper
// import `org.apache.spark.sql.catalyst.expressions.PredicateHelperEdge.isSelectiveFilterOverLeaf`.
package org.apache.spark.sql.catalyst.expressions

import scala.annotation.tailrec

import org.apache.spark.sql.catalyst.plans.logical.{Filter, LeafNode, LogicalPlan, Project}

object PredicateHelperEdge extends PredicateHelper {

  /**
   * Whether the plan is a leaf under deterministic projects and filters, one of which has a
   * likely selective condition.
   */
  def isSelectiveFilterOverLeaf(plan: LogicalPlan): Boolean = {
    @tailrec
    def isSelective(p: LogicalPlan, hasSelectiveFilter: Boolean): Boolean = p match {
      case Project(projectList, child) if projectList.forall(_.deterministic) =>
        isSelective(child, hasSelectiveFilter)
      case Filter(condition, child) if condition.deterministic =>
        isSelective(child, hasSelectiveFilter || isLikelySelective(condition))
      case _: LeafNode => hasSelectiveFilter
      case _ => false
    }
    isSelective(plan, hasSelectiveFilter = false)
  }
}
