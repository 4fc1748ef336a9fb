/*
 * Checks NativeDictionary.create, which copies a plain-encoded Parquet dictionary page into
 * off-heap memory and picks a dictionary class from the column's physical and logical type. page
 * writes the values little-endian as 4- or 8-byte entries. column builds a required column
 * descriptor named a. Each dictionary is closed in finally, even when an assertion fails.
 */
package org.apache.spark.sql.execution.datasources.parquet

import java.nio.{ByteBuffer, ByteOrder}

import org.apache.parquet.bytes.BytesInput
import org.apache.parquet.column.{ColumnDescriptor, Encoding}
import org.apache.parquet.column.page.DictionaryPage
import org.apache.parquet.schema.{LogicalTypeAnnotation, Types}
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

/** Plain dictionary pages copied into off-heap memory, by the column's type. */
class NativeDictionarySuite {

  private def page(values: Array[Long], size: Int): DictionaryPage = {
    val buffer = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN)
    // For 4-byte entries each value is cut to an int.
    values.foreach(v => if (size == 4) buffer.putInt(v.toInt) else buffer.putLong(v))
    new DictionaryPage(BytesInput.from(buffer.array()), values.length, Encoding.PLAIN)
  }

  private def column(typeName: PrimitiveTypeName, logicalType: LogicalTypeAnnotation) =
    new ColumnDescriptor(Array("a"), Types.required(typeName).as(logicalType).named("a"), 0, 0)

  @Test
  def anInt32PageDecodesFromOffHeapMemory(): Unit = {
    val dictionary = NativeDictionary.create(column(PrimitiveTypeName.INT32, null), null,
      page(Array(5L, 7L), 4))
    try {
      assertTrue(dictionary.isInstanceOf[NativeIntDictionary])
      // Entry 1 is the second value, 7. With two entries the highest id is 1.
      assertEquals(7, dictionary.decodeToInt(1))
      assertEquals(1, dictionary.getMaxId)
      // A non-zero pointer shows the page was copied off-heap.
      assertNotEquals(0L, dictionary.getDictionaryPtr)
    } finally {
      dictionary.close()
    }
  }

  @Test
  def int64PagesAreLongsMillisTimestampsOrSmallDecimals(): Unit = {
    val millis = LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS)
    val decimal = LogicalTypeAnnotation.decimalType(2, 9)
    // INT64 with no logical type gives the long dictionary, a millisecond timestamp gets its own
    // class, and a decimal of precision 9 gets the int dictionary.
    Seq(
      (null, classOf[NativeLongDictionary]),
      (millis, classOf[NativeInt64TimestampDictionary]),
      (decimal, classOf[NativeIntDictionary])).foreach { case (logicalType, expected) =>
      val dictionary = NativeDictionary.create(column(PrimitiveTypeName.INT64, logicalType),
        logicalType, page(Array(3L), 8))
      try assertEquals(expected, dictionary.getClass) finally dictionary.close()
    }
  }
}
