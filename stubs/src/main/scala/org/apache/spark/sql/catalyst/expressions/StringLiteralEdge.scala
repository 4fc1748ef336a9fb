// Stand-in for the private Spark fork's `StringLiteral.EMPTY` and `StringLiteral.NULL`: the empty
// string and the null string literal, beside the stock extractor. Callers import
// `org.apache.spark.sql.catalyst.expressions.{StringLiteralEdge => StringLiteral}`.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.types.StringType

object StringLiteralEdge {
  /** The literal "". */
  val EMPTY: Literal = Literal("")

  /** The null literal of type string. */
  val NULL: Literal = Literal(null, StringType)
}
