// Stand-in for `ExprUtils.removeReservedFields`, which the private Spark fork added: it drops the
// fields that the readers reserve, here the corrupt record column, from an inferred schema.
// Callers import `org.apache.spark.sql.catalyst.expressions.ExprUtilsEdge._`.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.types.StructType

object ExprUtilsEdge {
  implicit class ExprUtilsEdgeOps(exprUtils: ExprUtils.type) {
    /**
     * The schema without its top-level corrupt record column. `ignoreSourceNullability` is taken
     * for the fork's signature and changes nothing here.
     */
    def removeReservedFields(
        schema: StructType,
        columnNameOfCorruptRecord: String,
        ignoreSourceNullability: Option[Boolean]): StructType =
      StructType(schema.fields.filterNot(_.name == columnNameOfCorruptRecord))
  }
}
