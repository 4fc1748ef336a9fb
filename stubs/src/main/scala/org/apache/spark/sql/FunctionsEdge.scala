// Stand-in for the private Spark fork, which made `functions.withExpr` public. Stock Spark 3.4
// keeps it private; callers import `org.apache.spark.sql.FunctionsEdge.withExpr`.
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.expressions.Expression

object FunctionsEdge {

  /** A column of the expression `expr`. */
  def withExpr(expr: Expression): Column = Column(expr)
}
