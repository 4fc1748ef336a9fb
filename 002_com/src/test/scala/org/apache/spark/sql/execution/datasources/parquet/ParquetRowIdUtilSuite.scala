/*
 * Tests ParquetRowIdUtil, which wraps a record reader so that a row with a null row-ID column gets
 * the base row ID plus its row index, while a stored ID is kept. The row-ID column is recognised
 * by a flag in its field metadata, not by its name. When no field has the flag, the reader comes
 * back unchanged.
 */
package org.apache.spark.sql.execution.datasources.parquet

import com.nortevik.sql.transaction.tahoe.RowId.RowIdMetadataAttribute
import org.apache.hadoop.mapreduce.{InputSplit, TaskAttemptContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.execution.datasources.parquet.ParquetRowIndexUtilEdge.RecordReaderWithCurrentRowIndex
import org.apache.spark.sql.types.{LongType, MetadataBuilder, StructField, StructType}

/**
 * Row IDs of the rows a Parquet record reader returns: the file's base row ID plus the row's
 * index, for rows that have no stored row ID.
 */
class ParquetRowIdUtilSuite {

  /** Returns the given rows, at the given row indexes in the file. */
  private class RowsReader(rows: Seq[(Long, InternalRow)])
    extends RecordReaderWithCurrentRowIndex[InternalRow] {
    /**
     * Starts before the first row; each nextKeyValue moves one row on and is true while a row
     * remains.
     */
    private var i = -1
    override def initialize(split: InputSplit, context: TaskAttemptContext): Unit = {}
    override def nextKeyValue(): Boolean = { i += 1; i < rows.size }
    override def getCurrentKey: Void = null
    override def getCurrentValue: InternalRow = rows(i)._2
    override def getProgress: Float = 0f
    override def close(): Unit = {}
    override def getCurrentRowIndex: Long = rows(i)._1
  }

  /**
   * Marked as the row-ID column only through this metadata flag; a plain field named row_id
   * doesn't count, as the second test shows.
   */
  private val rowIdField = StructField("row_id", LongType, nullable = true,
    new MetadataBuilder().putBoolean(RowIdMetadataAttribute.ROW_ID_METADATA_COL_ATTR_KEY, true)
      .build())

  @Test
  def fillsMissingRowIdsFromTheBaseAndKeepsStoredOnes(): Unit = {
    val schema = StructType(Seq(StructField("v", LongType), rowIdField))
    val rows = Seq(
      0L -> new GenericInternalRow(Array[Any](10L, null)),
      5L -> new GenericInternalRow(Array[Any](11L, 7L)),
      6L -> new GenericInternalRow(Array[Any](12L, null)))
    val reader = ParquetRowIdUtil.addRowIdRecordReaderIfNeeded(new RowsReader(rows), schema, 1000L)

    val ids = Iterator.continually(reader.nextKeyValue()).takeWhile(identity)
      .map(_ => reader.getCurrentValue.getLong(1)).toList
    // Index 0 gives 1000 + 0, the stored 7 is kept, and index 6 gives 1000 + 6 = 1006.
    assertEquals(List(1000L, 7L, 1006L), ids)
    // Ordinal of the flagged field, here 1; the second test gets -1 with no flag.
    assertEquals(1, ParquetRowIdUtil.findColumnInSchema(schema))
  }

  @Test
  def leavesTheReaderAsItIsWithoutARowIdColumn(): Unit = {
    val schema = StructType(Seq(StructField("v", LongType), StructField("row_id", LongType)))
    val reader = new RowsReader(Nil)
    assertSame(reader, ParquetRowIdUtil.addRowIdRecordReaderIfNeeded(reader, schema, 1000L))
    assertEquals(-1, ParquetRowIdUtil.findColumnInSchema(schema))
  }
}
