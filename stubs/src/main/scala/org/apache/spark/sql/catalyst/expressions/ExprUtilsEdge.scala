// Stand-in for `ExprUtils.removeReservedFields` and `useRescuedDataColumn`, which the private Spark
// fork added: they drop the fields that the readers reserve (the corrupt record and rescued data
// columns) from a schema. Java callers call the static methods; Scala callers import
// `org.apache.spark.sql.catalyst.expressions.ExprUtilsEdge._`.
// Also the fork's ExprUtils.verifyColumnNameOfRescuedData (ExprUtilsRescuedDataOps).
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.types.{StringType, StructType}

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

  /**
   * For Java callers: the schema without its top-level corrupt record and rescued data columns.
   */
  def removeReservedFields(
      schema: StructType,
      columnNameOfCorruptRecord: String,
      rescuedDataColumn: Option[String]): StructType =
    StructType(schema.fields.filterNot { f =>
      f.name == columnNameOfCorruptRecord || rescuedDataColumn.contains(f.name)
    })

  /** For Java callers: whether `schema` holds the rescued data column. */
  def useRescuedDataColumn(schema: StructType, rescuedDataColumn: Option[String]): Boolean =
    rescuedDataColumn.exists(schema.fieldNames.contains)

  implicit class ExprUtilsRescuedDataOps(exprUtils: ExprUtils.type) {
    /**
     * Fails when the schema holds the rescued data column with another type than a nullable
     * string, as `verifyColumnNameOfCorruptRecord` does for the corrupt record column.
     */
    def verifyColumnNameOfRescuedData(
        schema: StructType,
        rescuedDataColumn: Option[String]): Unit = rescuedDataColumn.foreach { name =>
      schema.getFieldIndex(name).foreach { index =>
        val field = schema(index)
        if (field.dataType != StringType || !field.nullable) {
          throw new AnalysisException(
            s"The rescued data column $name must be of string type and nullable")
        }
      }
    }
  }
}
