// Stands in for the private Spark fork's unresolved semi-structured extraction, `column:path`
// (e.g. `raw:store.bicycle` or `raw:['store']`), which the fork's SQL parser builds. Stock Spark's
// parser has no `:` syntax, so here only plans built in code carry it; the analyzer rule
// `com.nortevik.sql.expressions.ExtractSemiStructuredFields` resolves it.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.analysis.UnresolvedException
import org.apache.spark.sql.types.DataType

/** The extraction of `field`, the path written after the colon, from the JSON text `child`. */
case class SemiStructuredExtract(child: Expression, field: String)
  extends UnaryExpression with Unevaluable {

  override lazy val resolved: Boolean = false

  override def dataType: DataType = throw new UnresolvedException("dataType")

  override def nullable: Boolean = throw new UnresolvedException("nullable")

  override def toString: String = s"$child:$field"

  override protected def withNewChildInternal(newChild: Expression): SemiStructuredExtract =
    copy(child = newChild)
}
