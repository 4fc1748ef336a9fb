/*
 * Checks that ColumnarBatchWithRescuedData hides file columns missing from the read schema and
 * returns their values as JSON in the rescued data column. batch assembles the Parquet reader
 * inputs by hand. The tests read the rescued column through getRow, column and rowIterator, with
 * and without a file path.
 */
package org.apache.spark.sql.execution

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.vectorized.{OnHeapColumnVector, WritableColumnVector}
import org.apache.spark.sql.types.{IntegerType, StringType, StructType}

/**
 * A Parquet batch whose file holds a column `b` that the read schema lacks: its values come back
 * as JSON in the rescued data column.
 */
class ColumnarBatchWithRescuedDataSuite {

  private val requested = new StructType().add("a", IntegerType).add("_rescued_data", StringType)
  private val rescued = new StructType().add("b", IntegerType)

  private def batch(filePath: Option[String]): ColumnarBatchWithRescuedData = {
    val a = new OnHeapColumnVector(2, IntegerType)
    a.putInt(0, 1)
    a.putInt(1, 2)
    // Left empty; the batch fills this column's values from b.
    val rescuedColumn = new OnHeapColumnVector(2, StringType)
    val b = new OnHeapColumnVector(2, IntegerType)
    b.putInt(0, 10)
    b.putNull(1)
    // Vectors come in file order a, _rescued_data, b. b is in the rescued schema, and a file path,
    // when given, is rescued under the name _file_path.
    val result = ColumnarBatchWithRescuedData.buildFromParquetReaderInputs(
      Array[WritableColumnVector](a, rescuedColumn, b),
      new StructType().add("a", IntegerType).add("_rescued_data", StringType).add("b", IntegerType),
      requested, new StructType(), rescued, "_rescued_data",
      filePath.map(_ => "_file_path"), filePath)
    // Row 0 has a=1 and b=10; row 1 has a=2 and a null b.
    result.setNumRows(2)
    result
  }

  @Test
  def rowsCarryTheRescuedColumnsAsJson(): Unit = {
    val b = batch(None)
    // Three vectors went in, but b is folded into the JSON, leaving the two requested columns.
    assertEquals(2, b.numCols())
    val row = b.getRow(0)
    assertEquals(1, row.getInt(0))
    assertEquals("""{"b":10}""", row.getUTF8String(1).toString)
    // Row 1's null b is left out, so its object is empty.
    assertEquals("{}", b.getRow(1).getUTF8String(1).toString)
    val column = b.column(1)
    assertEquals("""{"b":10}""", column.getUTF8String(0).toString)
    assertEquals("""{"b":10}""", b.rowIterator().next().getUTF8String(1).toString)
  }

  @Test
  def theFilePathIsRescuedWhenAsked(): Unit = {
    val row = batch(Some("/data/part-0.parquet")).getRow(1)
    // Row 1 has a null b, so only the path appears in its JSON.
    assertEquals("""{"_file_path":"/data/part-0.parquet"}""", row.getUTF8String(1).toString)
  }
}
