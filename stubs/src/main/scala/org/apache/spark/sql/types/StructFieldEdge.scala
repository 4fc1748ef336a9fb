// Stand-in for the private Spark fork's StructField.getDefault: the default value (its SQL text)
// of a column or parameter, which stock Spark 3.4 calls the current default value. Callers import
// `org.apache.spark.sql.types.StructFieldEdge._`.
package org.apache.spark.sql.types

object StructFieldEdge {
  implicit class StructFieldEdgeOps(field: StructField) {
    def getDefault(): Option[String] = field.getCurrentDefaultValue()
  }
}
