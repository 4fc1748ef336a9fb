package com.nortevik.photon

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, GetStructField}

/**
 * Matches a column whose values a scan can skip on: an attribute, or a chain of struct fields
 * over one, as the [[ColumnPath]] from the attribute through the field ordinals, typed as the
 * innermost field.
 */
object SkippingEligibleColumn {
  def unapply(e: Expression): Option[ColumnPath] = e match {
    case a: Attribute => Some(ColumnPath(a, Nil, a.dataType))
    case GetStructField(SkippingEligibleColumn(parent), ordinal, _) =>
      Some(ColumnPath(parent.baseAttr, parent.nestedPath :+ ordinal, e.dataType))
    case _ => None
  }
}
