/*
 * Tests NativeJsonReader, which parses newline-separated JSON records from a native input stream
 * into native column batches. The first test builds the stream and a zeroed native batch by hand
 * in off-heap memory, using layout sizes and offsets from JniApi.props. It then drives initialize,
 * nextInput, next and hasNext, converting each batch back with FromNativeColumnBatchConverter. The
 * second test checks that a reader created through NativePlanInputData's scan input data has its
 * off-heap vector freed when that plan input closes.
 */
package com.nortevik.photon

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Collections
import java.util.function.Supplier

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.json.JSONOptionsEdge.JSONOptionsInRead
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector
import org.apache.spark.sql.types.{LongType, StructType}
import org.apache.spark.sql.vectorized.{ColumnarBatch, ColumnVector}
import org.apache.spark.unsafe.Platform

/** The JSON records of a native stream, parsed by Spark into native batches. */
class NativeJsonReaderSuite {

  @Test
  def recordsArePutIntoNativeBatchesOfAtMost4096Rows(): Unit = {
    // Initialized before props is read for the native layout sizes and offsets.
    JniApi.init()
    val props = JniApi.props
    // 4098 records joined by newlines. With batches of at most 4096 rows, the first batch holds a
    // = 1 to 4096 and the second holds 4097 and the null record.
    val bytes = ((1 to 4097).map(i => s"""{"a":$i}""") :+ """{"a":null}""")
      .mkString("\n").getBytes(UTF_8)
    // A native stream: its data, length and position.
    val data = Platform.allocateMemory(bytes.length)
    Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET, null, data, bytes.length)
    // Three longs at offsets 0, 8 and 16: the data address, the byte length, and a starting
    // position of 0.
    val stream = Platform.allocateMemory(24)
    Seq(data, bytes.length.toLong, 0L).zipWithIndex.foreach { case (v, i) =>
      Platform.putLong(null, stream + 8 * i, v)
    }
    // A batch header followed by one column vector, zeroed so that no field starts with leftover
    // bytes.
    val size = props.getColumnBatchSize + props.getColumnVectorSize
    val nativeBatch = Platform.allocateMemory(size)
    Platform.setMemory(nativeBatch, 0.toByte, size)

    val schema = new StructType().add("a", LongType)
    val reader = new NativeJsonReader(
      new JSONOptionsInRead(Map.empty[String, String], "UTC", "_corrupt_record"), schema, schema)
    reader.initialize(nativeBatch)
    reader.nextInput(stream)
    val output = new ColumnarBatch(Array[ColumnVector](new PhotonColumnVector(LongType)))
    def nextBatch(): ColumnarBatch = {
      reader.next()
      // The native side takes every row of the batch.
      Platform.putInt(null,
        nativeBatch + props.getColumnBatchActiveRowsOffset + props.getActiveRowsSizeOffset,
        Platform.getInt(null, nativeBatch + props.getColumnBatchNumRowsOffset))
      // Converts into the same output batch each time, so output holds only the latest batch's
      // rows.
      new FromNativeColumnBatchConverter().fromNative(nativeBatch, output)
      output
    }
    // A full first batch: the row at index 4095 is a = 4096.
    assertEquals(4096, nextBatch().numRows)
    assertEquals(4096L, output.column(0).getLong(4095))
    assertTrue(reader.hasNext)
    // The remaining 4097 and null records, after which the stream is exhausted.
    assertEquals(2, nextBatch().numRows)
    assertEquals(4097L, output.column(0).getLong(0))
    assertTrue(output.column(0).isNullAt(1))
    assertFalse(reader.hasNext)
    Seq(data, stream, nativeBatch).foreach(Platform.freeMemory)
  }

  @Test
  def theJsonReadersOfAScanAreFreedWhenItsPlanInputDataCloses(): Unit = {
    JniApi.init()
    val schema = new StructType().add("a", LongType)
    // Supplies the readers that createJsonReader returns. It is the last argument of the scan
    // input data, whose other arguments are empty or null.
    val factory: Supplier[NativeJsonReader] = () => new NativeJsonReader(
      new JSONOptionsInRead(Map.empty[String, String], "UTC", "_corrupt_record"), schema, schema)
    val input = new NativePlanInputData(0, new NativeScanInputData(Array.emptyByteArray, null,
      null, None, false, false, false, Collections.emptyMap(), null, Some(factory)))
    val reader = input.getScanInputData(0).createJsonReader()
    // columnBatch is private, so reflection is used to reach the off-heap vector whose native
    // address shows whether memory is held.
    val field = classOf[NativeJsonReader].getDeclaredField("columnBatch")
    field.setAccessible(true)
    val vector = field.get(reader).asInstanceOf[ColumnarBatch].column(0)
      .asInstanceOf[OffHeapColumnVector]
    // A non-zero address means the new reader holds off-heap values.
    assertNotEquals(0L, vector.valuesNativeAddress())
    // Closing the plan input frees the readers created through it, which resets the address to 0.
    input.close()
    assertEquals(0L, vector.valuesNativeAddress())
  }
}
