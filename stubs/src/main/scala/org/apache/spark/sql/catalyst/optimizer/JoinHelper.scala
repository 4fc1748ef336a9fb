// Stand-in for the private Spark fork's JoinHelper: helpers of rules that look at the inputs and
// conditions of a multi-way join together.
package org.apache.spark.sql.catalyst.optimizer

import scala.collection.mutable

import org.apache.spark.sql.catalyst.expressions.{EqualTo, Expression, ExpressionSet}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait JoinHelper {

  /** Whether an attribute of one input is also in the output of another, as in a self join. */
  def hasAmbiguousAttribute(plans: Seq[LogicalPlan]): Boolean = {
    val seen = mutable.HashSet[Long]()
    plans.exists(_.outputSet.exists(attribute => !seen.add(attribute.exprId.id)))
  }

  /**
   * The conditions with the equalities that follow from them through transitive closure: from
   * `a = b` and `b = c` also `a = c`. Keys are compared by their canonical form.
   */
  def generateEqualityPredicatesThroughTransitiveClosure(
      conditions: ExpressionSet): ExpressionSet = {
    val equalities = conditions.toSeq.collect {
      case e @ EqualTo(l, r) if e.deterministic => (l, r)
    }
    // Union-find over the keys of the equalities, by canonical form.
    val parent = mutable.LinkedHashMap[Expression, Expression]()
    def find(e: Expression): Expression = {
      val key = e.canonicalized
      val p = parent.getOrElseUpdate(key, key)
      if (p == key) key else {
        val root = find(p)
        parent(key) = root
        root
      }
    }
    val keys = mutable.LinkedHashMap[Expression, Expression]()
    equalities.foreach { case (l, r) =>
      keys.getOrElseUpdate(l.canonicalized, l)
      keys.getOrElseUpdate(r.canonicalized, r)
      val (rootL, rootR) = (find(l), find(r))
      if (rootL != rootR) parent(rootL) = rootR
    }
    val groups = keys.toSeq.groupBy { case (canonical, _) => find(canonical) }.values
    val derived = groups.flatMap { group =>
      val members = group.map(_._2)
      for (i <- members.indices; j <- members.indices if i < j)
        yield EqualTo(members(i), members(j))
    }
    conditions ++ derived
  }
}
