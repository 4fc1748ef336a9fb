// Stand-in for the private Spark fork's `Literal.fromString`: the literal of a data type from its
// string form (as partition values are kept), cast as Spark casts strings. Callers import
// `org.apache.spark.sql.catalyst.expressions.LiteralEdge._`.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{DataType, StringType}

object LiteralEdge {
  implicit class LiteralObjectEdgeOps(literal: Literal.type) {
    /** `value` as a literal of `dataType`; a null value gives the null literal of the type. */
    def fromString(value: String, dataType: DataType): Literal =
      Literal.create(Cast(Literal.create(value, StringType), dataType,
        Option(SQLConf.get.sessionLocalTimeZone)).eval(), dataType)
  }
}
