package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{
  Literal, SemiStructuredExtract, SemiStructuredExtractGetJsonObject}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Resolves a semi-structured extraction `column:path` once its column is resolved: it becomes
 * `get_json_object` of the column with the path written as a JSON path (`raw:a.b[0]` reads
 * `$.a.b[0]`, `raw:['a b']` reads `$['a b']`).
 */
object ExtractSemiStructuredFields extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveExpressions {
    case SemiStructuredExtract(child, field) if child.resolved =>
      SemiStructuredExtractGetJsonObject(child, Literal(jsonPath(field)))
  }

  /** The JSON path of a path written after the colon. */
  private def jsonPath(field: String): String =
    if (field.startsWith("[")) "$" + field else "$." + field
}
