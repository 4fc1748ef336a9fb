// Stand-in for the private Spark fork's `Expression.unresolve()`, which stock Spark 3.4 lacks.
// Callers import `org.apache.spark.sql.catalyst.expressions.ExpressionEdge.ExpressionEdgeOps`.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute

object ExpressionEdge {
  implicit class ExpressionEdgeOps(expr: Expression) {
    /** The expression with each attribute reference turned back into an unresolved name. */
    def unresolve(): Expression = expr.transform {
      case a: AttributeReference => UnresolvedAttribute.quoted(a.name)
    }
  }
}
