// Stand-in for the private Spark fork's RowIndexUtil: finds the temporary row-index column
// (`FileFormat.ROW_INDEX_TEMPORARY_COLUMN_NAME`) of a read schema, as stock Spark's Parquet
// reader does privately.
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.types.StructType

object RowIndexUtil {

  /** Index of the row-index column in `sparkSchema`, or -1 when it has none. */
  def findRowIndexColumnIndexInSchema(sparkSchema: StructType): Int =
    sparkSchema.fieldNames.indexOf(FileFormat.ROW_INDEX_TEMPORARY_COLUMN_NAME)
}
