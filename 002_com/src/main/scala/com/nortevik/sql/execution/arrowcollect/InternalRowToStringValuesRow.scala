/*
 * Turns each InternalRow into a sequence of string values plus their total character count, using
 * one encoder per schema column built once at construction.
 */
package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

class InternalRowToStringValuesRow(schema: StructType, timezoneId: String)
    extends RowBasedConverters.RowConverter[StringValuesRow] {

  private type ValueConverter = (InternalRow, Int) => String

  /**
   * Looked up by column position, so rows must follow the schema's field order.
   */
  private val valueConverters: Array[ValueConverter] =
    schema.map(_.dataType).map(d => RowBasedConverters.makeEncoder(timezoneId)(d)).toArray

  def convertRow(row: InternalRow): (StringValuesRow, Int) = {
    var totalSize = 0
    val values = new Array[String](row.numFields)
    var i = 0
    while (i < row.numFields) {
      if (!row.isNullAt(i)) {
        values(i) = valueConverters(i)(row, i)
      }
      // Null fields stay null and add zero; for example "ab" and null give size 2.
      totalSize += Option(values(i)).map(_.length).getOrElse(0)
      i += 1
    }
    (values.toSeq, totalSize)
  }
}
