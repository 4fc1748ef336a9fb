package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

import org.apache.spark.sql.catalyst.expressions.AttributeReference

/**
 * A column that statistics were kept for in a query profile: its name, type, expression id and
 * qualifier.
 */
case class QPLAttributeReference(
    name: String,
    dataType: String,
    exprId: Long,
    qualifier: Seq[String]) {

  def this(a: AttributeReference) =
    this(a.name, a.dataType.catalogString, a.exprId.id, a.qualifier)

  /** A copy with the column's name and qualifier redacted. */
  @JsonIgnore
  lazy val sanitized: QPLAttributeReference =
    copy(name = "[REDACTED]", qualifier = qualifier.map(_ => "[REDACTED]"))
}
