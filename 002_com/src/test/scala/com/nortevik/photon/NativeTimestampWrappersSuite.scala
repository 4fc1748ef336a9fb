/*
 * Tests the wrappers the native engine calls for time-zone shifts, string-to-timestamp casts,
 * week-of-year and number formatting. Each wrapper reads its inputs from and writes its outputs to
 * off-heap memory allocated with Platform. The helper offHeap copies a string's UTF-8 bytes to
 * native memory and returns the address and length, which the zone name and the variable-length
 * records use. All tests except the week-of-year one initialize JniApi, and two of those read
 * layout offsets from JniApi.props.
 */
package com.nortevik.photon

import java.nio.charset.StandardCharsets
import java.time.ZoneId

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl

import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.unsafe.Platform
import org.apache.spark.unsafe.types.UTF8String

/**
 * The wrappers the native engine calls to parse strings and time zones in off-heap memory, each
 * reading it through one reused MutableUTF8String.
 */
class NativeTimestampWrappersSuite {

  /** `s` copied to new off-heap memory: its address and length. */
  private def offHeap(s: String): (Long, Int) = {
    val bytes = s.getBytes(StandardCharsets.UTF_8)
    val address = Platform.allocateMemory(bytes.length)
    Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET, null, address, bytes.length)
    (address, bytes.length)
  }

  @Test
  def fromUTCTimestampShiftsToTheZoneNamedInNativeMemory(): Unit = {
    val (zone, zoneLength) = offHeap("Asia/Tokyo")
    // One 8-byte timestamp in and one out.
    val in = Platform.allocateMemory(8)
    val out = Platform.allocateMemory(8)
    // The input is epoch 0, in microseconds.
    Platform.putLong(null, in, 0L)
    JniApi.init()
    val wrapper = new NativeFromUTCTimestampWrapper
    wrapper.init(zone, zoneLength)
    wrapper.eval(in, 0L, 1, out, 0L)
    // Tokyo is UTC+9 with no daylight time, so epoch 0 shifts by 9 hours: 9 * 3600 * 1000 * 1000 =
    // 32,400,000,000 microseconds.
    assertEquals(9L * 3600 * 1000 * 1000, Platform.getLong(null, out))
  }

  @Test
  def castStringToTimestampParsesEachRowAndNullsWhatItCannot(): Unit = {
    JniApi.init()
    val props = JniApi.props
    val strings = Seq("2020-01-02 03:04:05", "not a timestamp")
    // One variable-length record per string, each pointing at its own off-heap copy.
    val records = Platform.allocateMemory(props.getVarLenValSize * strings.size)
    strings.zipWithIndex.foreach { case (s, i) =>
      val (address, length) = offHeap(s)
      val record = records + props.getVarLenValSize * i
      Platform.putLong(null, record + props.getVarLenValDataOffset, address)
      Platform.putLong(null, record + props.getVarLenValLenOffset, length.toLong)
    }
    val out = Platform.allocateMemory(8L * strings.size)
    val outNulls = Platform.allocateMemory(strings.size)
    // Null flags start at 0, so only rows the cast marks with 1 read as null.
    Platform.setMemory(outNulls, 0.toByte, strings.size)
    new NativeCastStringToTimestampWrapper().eval(records, 0L, 0L, strings.size, out, outNulls)

    // The expected value comes from Spark's own parser in the session time zone, so the check
    // holds whatever that zone is.
    val zone = ZoneId.of(SQLConf.get.sessionLocalTimeZone)
    val expected = DateTimeUtils.stringToTimestamp(UTF8String.fromString(strings.head), zone).get
    assertEquals(0, Platform.getByte(null, outNulls))
    assertEquals(expected, Platform.getLong(null, out))
    // The unparsable row is flagged null instead of failing the call.
    assertEquals(1, Platform.getByte(null, outNulls + 1))
  }

  @Test
  def weekOfYearFillsTheSelectedRowsThatAreNotNull(): Unit = {
    // 1970-01-01, -04 and -05 as days: weeks 1, 1 and 2; row 1 is null.
    val in = Platform.allocateMemory(12)
    val out = Platform.allocateMemory(12)
    val nulls = Platform.allocateMemory(3)
    val selection = Platform.allocateMemory(4)
    try {
      // Days 0, 3 and 4 after the epoch. 1970-01-01 is a Thursday, so under ISO weeks the 1st and
      // the 4th fall in week 1, and Monday the 5th starts week 2.
      Seq(0, 3, 4).zipWithIndex.foreach { case (d, i) => Platform.putInt(null, in + 4 * i, d) }
      Seq[Byte](0, 1, 0).zipWithIndex.foreach { case (b, i) =>
        Platform.putByte(null, nulls + i, b)
      }
      (0 until 3).foreach(i => Platform.putInt(null, out + 4 * i, -1))
      // Output is pre-filled with -1 so untouched rows show. With 0 where the selection goes, all
      // 3 rows are visited, and the null flag on row 1 leaves its -1 in place.
      NativeWeekOfYearWrapper.eval(in, 0, 3, out, nulls)
      assertEquals(Seq(1, -1, 2), (0 until 3).map(i => Platform.getInt(null, out + 4 * i)))

      // Only the rows of the selection, without nulls.
      Platform.putShort(null, selection, 1.toShort)
      // Selection entries are 2-byte row indices; these two pick rows 1 and 2.
      Platform.putShort(null, selection + 2, 2.toShort)
      (0 until 3).foreach(i => Platform.putInt(null, out + 4 * i, -1))
      // 2 counts the selected rows, and with 0 for the null mask row 1 is computed too. Day 3
      // gives week 1 and day 4 gives week 2, while row 0 keeps -1.
      NativeWeekOfYearWrapper.eval(in, selection, 2, out, 0)
      assertEquals(Seq(-1, 1, 2), (0 until 3).map(i => Platform.getInt(null, out + 4 * i)))
    } finally {
      Seq(in, out, nulls, selection).foreach(Platform.freeMemory)
    }
  }

  @Test
  def formatNumberGivesEachRowTheUtf8LengthOfItsText(): Unit = {
    JniApi.init()
    val props = JniApi.props
    // The wrapper gets the input type as the marshalled proto bytes of DoubleType.
    val wrapper = new NativeFormatNumberWrapper(
      new MarshallingContextImpl(false, false).toProto(DoubleType).toByteArray)
    wrapper.init(0)
    val in = Platform.allocateMemory(16)
    Platform.putDouble(null, in, Double.PositiveInfinity)
    Platform.putDouble(null, in + 8, 1234.0)
    val out = Platform.allocateMemory(props.getVarLenValSize * 2)
    val size = Platform.allocateMemory(4)
    // Both rows' text comes back packed in one byte array, and each row's byte length is written
    // into its variable-length record in out.
    val bytes = wrapper.eval(0L, 2, in, out, size)
    val lengths = (0 until 2).map { i =>
      Platform.getLong(null, out + props.getVarLenValSize * i + props.getVarLenValLenOffset).toInt
    }
    // Infinity formats as the infinity sign, which is 3 UTF-8 bytes, so the second row starts at
    // byte 3. 1234.0 gets a grouping comma.
    assertEquals(Seq("\u221e", "1,234"), Seq(
      new String(bytes, 0, lengths(0), StandardCharsets.UTF_8),
      new String(bytes, lengths(0), lengths(1), StandardCharsets.UTF_8)))
  }
}
