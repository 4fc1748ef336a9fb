package org.apache.spark.sql.execution.datasources.parquet

import com.nortevik.sql.transaction.tahoe.RowId
import org.apache.hadoop.mapreduce._

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.parquet.ParquetRowIndexUtilEdge.RecordReaderWithCurrentRowIndex
import org.apache.spark.sql.types._

object ParquetRowIdUtil {

  /**
   * Delegates every call to parent, except that getCurrentValue writes the row ID into the row
   * parent returned, in place.
   */
  private class RecordReaderWithRowIds(
     parent: RecordReaderWithCurrentRowIndex[InternalRow],
     rowIdColumnIdx: Int,
     baseRowId: Long) extends RecordReader[Void, InternalRow] with RecordReaderWithCurrentRowIndex[InternalRow] {

    override def initialize(inputSplit: InputSplit,
                            taskAttemptContext: TaskAttemptContext): Unit = {
      parent.initialize(inputSplit, taskAttemptContext)
    }
    override def nextKeyValue(): Boolean = parent.nextKeyValue()
    override def getCurrentKey(): Void = parent.getCurrentKey
    override def getCurrentValue(): InternalRow = {
      val row = parent.getCurrentValue
      // Only null row IDs are filled in, so a value already in the row is kept. The ID is the
      // file's base plus the row's position. For example, base 1000 at row index 5 gives 1005.
      if (row.isNullAt(rowIdColumnIdx)) {
        row.setLong(rowIdColumnIdx, baseRowId + parent.getCurrentRowIndex)
      }
      row
    }
    override def getProgress(): Float = parent.getProgress
    override def close(): Unit = parent.close()
    override def getCurrentRowIndex: Long = {
      parent.getCurrentRowIndex
    }
  }

  /**
   * Adds a `RecordReaderWithRowIds` on top of `reader` if `sparkSchema` requests for row IDs,
   * i.e. contains the column that corresponds to the RowId metadata column.
   * @param baseRowId the base Row ID for the file associated with `reader`. The added reader adds
   *                  this base row ID to values it produces for the row ID column specified by
   *                  `sparkSchema`.
   */
  def addRowIdRecordReaderIfNeeded(
      reader: RecordReaderWithCurrentRowIndex[InternalRow],
      sparkSchema: StructType,
      baseRowId: Long): RecordReaderWithCurrentRowIndex[InternalRow] = {
    // -1 means the schema has no row ID column, and the reader is returned unwrapped.
    val rowIdColumnIdx = findColumnInSchema(sparkSchema)
    if (rowIdColumnIdx >= 0) {
      new RecordReaderWithRowIds(reader, rowIdColumnIdx, baseRowId)
    } else {
      reader
    }
  }

  /**
   * Finds the column index for the Row ID column in `sparkSchema`.
   * Returns -1 if no such column is found.
   */
  def findColumnInSchema(sparkSchema: StructType): Int = {
    // If several fields qualify, the first one is used.
    sparkSchema.fields.indices.find { fieldIndex =>
      RowId.RowIdMetadataAttribute.isRowIdColumn(sparkSchema.fields(fieldIndex))
    }.getOrElse(-1)
  }
}
