/*
 * Round-trips a column of ints through the native batch layout, using the offsets that
 * JniApi.props reports once the library is initialised. The first test fills an off-heap Spark
 * batch and converts it into zeroed native memory. It then writes a selection vector by hand into
 * the native active-rows structure and reads the batch back, expecting only the selected rows. The
 * second test checks that merging plan inputs keeps the runtime filter stream iterator registered
 * under id 3.
 */
package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector
import org.apache.spark.sql.types.{IntegerType, StructType}
import org.apache.spark.sql.vectorized.{ColumnarBatch, ColumnVector}
import org.apache.spark.unsafe.Platform

/** Spark's batches laid out as native batches, and native batches read back as Spark's. */
class NativeColumnBatchConverterSuite {

  @Test
  def aBatchGoesToNativeMemoryAndComesBackAsItsActiveRows(): Unit = {
    JniApi.init()
    val props = JniApi.props
    val Array(ints) = OffHeapColumnVector.allocateColumns(4, new StructType().add("i", IntegerType))
    ints.putInt(0, 5)
    ints.putNull(1)
    ints.putInt(2, 7)
    ints.putInt(3, 8)
    val batch = new ColumnarBatch(Array[ColumnVector](ints), 4)
    // The size is one batch header plus one column vector, since the schema has a single column.
    val size = props.getColumnBatchSize + props.getColumnVectorSize
    val nativeBatch = Platform.allocateMemory(size)
    // The memory is zeroed so that fields the converter does not write start at zero rather than
    // holding leftover bytes.
    Platform.setMemory(nativeBatch, 0.toByte, size)
    new ToNativeColumnBatchConverter().toNative(batch, nativeBatch)

    // The native engine selects rows 1 and 2 of the four.
    val selected = Platform.allocateMemory(8)
    // Two 4-byte ints, rows 1 and 2, fill the 8 bytes allocated.
    Platform.putInt(null, selected, 1)
    Platform.putInt(null, selected + 4, 2)
    val activeRows = nativeBatch + props.getColumnBatchActiveRowsOffset
    // The active rows point at selected with a count of 2, so the batch read back has 2 rows: row
    // 1 (null) and row 2 (7).
    Platform.putLong(null, activeRows + props.getActiveRowsDataOffset, selected)
    Platform.putInt(null, activeRows + props.getActiveRowsSizeOffset, 2)
    val output = new ColumnarBatch(Array[ColumnVector](new PhotonColumnVector(IntegerType)))
    new FromNativeColumnBatchConverter().fromNative(nativeBatch, output)
    assertEquals(2, output.numRows)
    assertTrue(output.column(0).isNullAt(0))
    assertEquals(7, output.column(0).getInt(1))
    // The native blocks are freed by hand, while batch.close releases the off-heap vector.
    Seq(selected, nativeBatch).foreach(Platform.freeMemory)
    batch.close()
  }

  @Test
  def mergedPlanInputsKeepTheRuntimeFilterStreams(): Unit = {
    // An empty iterator is enough, because the check is on identity, not contents.
    val filterStreams = CloseableIterator.fromIterator(Iterator.empty: Iterator[NativeInputStream])
    val merged = new NativePlanInputData().merge(
      NativePlanInputData.fromInputStreamIterator(3, filterStreams, false))
    assertSame(filterStreams, merged.getRuntimeFilterStreamIterator(3))
  }
}
