package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{Attribute, BoundReference, Expression, GetStructField}
import org.apache.spark.sql.types.{StructField, StructType}

/**
 * Projections over a joined row of two slots: slot 0 holds the left row and slot 1 the right row,
 * each as a struct.
 */
object JoinedProjection {

  /**
   * The expressions that compute `output` from a joined row whose left row has the attributes
   * `left` and whose right row has `right`: each attribute is read from the field of its row.
   */
  def bind(left: Seq[Attribute], right: Seq[Attribute], output: Seq[Expression]): Seq[Expression] = {
    def row(ordinal: Int, attributes: Seq[Attribute]): BoundReference = BoundReference(ordinal,
      StructType(attributes.map(a => StructField(a.name, a.dataType, a.nullable))), nullable = false)
    val leftRow = row(0, left)
    val rightRow = row(1, right)
    output.map(_.transform {
      case a: Attribute if left.exists(_.exprId == a.exprId) =>
        GetStructField(leftRow, left.indexWhere(_.exprId == a.exprId))
      case a: Attribute if right.exists(_.exprId == a.exprId) =>
        GetStructField(rightRow, right.indexWhere(_.exprId == a.exprId))
    })
  }
}
