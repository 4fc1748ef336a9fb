/*
 * Tests NativeJsonWrapper.GetJsonObjectContext on off-heap inputs laid out like the native
 * engine's variable-length values. The helper column writes each string as a record of data
 * address and byte length, at offsets taken from JniApi.props. The test computes results for three
 * JSON rows against a one-row path column, checks the null flags, then fetches the concatenated
 * output strings into buffers sized by the returned total.
 */
package com.nortevik.photon

import java.nio.charset.StandardCharsets

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.unsafe.Platform

/** get_json_object as the native engine calls it on strings in off-heap memory. */
class NativeJsonWrapperSuite {

  /** The strings as a column of native variable-length values. */
  private def column(strings: Seq[String]): Long = {
    val props = JniApi.props
    val values = Platform.allocateMemory(props.getVarLenValSize * strings.size)
    strings.zipWithIndex.foreach { case (s, i) =>
      val bytes = s.getBytes(StandardCharsets.UTF_8)
      // At least one byte, so an empty string still gets an allocation to point at.
      val data = Platform.allocateMemory(math.max(bytes.length, 1))
      Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET, null, data, bytes.length)
      val value = values + props.getVarLenValSize * i
      Platform.putLong(null, value + props.getVarLenValDataOffset, data)
      Platform.putLong(null, value + props.getVarLenValLenOffset, bytes.length.toLong)
    }
    values
  }

  @Test
  def getJsonObjectReadsEachRowAndAConstantPath(): Unit = {
    JniApi.init()
    val json = column(Seq("""{"a":12}""", """{"a":"xyz"}""", """{"b":1}"""))
    val path = column(Seq("$.a"))
    val nulls = Platform.allocateMemory(3)
    Platform.setMemory(nulls, 0.toByte, 3)
    val context = new NativeJsonWrapper.GetJsonObjectContext(false)
    // "12" and "xyz"; the third row has no field a.
    assertEquals(5L, context.computeResults(json, false, path, true, 0L, 3, nulls))
    // Only the third row is flagged null. The total of 5 returned above is 2 bytes for 12 plus 3
    // for xyz.
    assertEquals(Seq(0, 0, 1), (0 until 3).map(i => Platform.getByte(null, nulls + i).toInt))

    // One variable-length record per row for the offsets, and a string buffer exactly as large as
    // the total computeResults returned.
    val offsets = Platform.allocateMemory(JniApi.props.getVarLenValSize * 3)
    val strings = Platform.allocateMemory(5)
    context.fetchOutput(offsets, strings)
    val bytes = new Array[Byte](5)
    Platform.copyMemory(null, strings, bytes, Platform.BYTE_ARRAY_OFFSET, 5)
    assertEquals("12xyz", new String(bytes, StandardCharsets.UTF_8))
  }
}
