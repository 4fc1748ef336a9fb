/*
 * Round-trips a three-row columnar batch through SerializableColumnarBatch.encode and
 * decodingIterator and compares the decoded rows with the input. The schema mixes int, string,
 * array and struct columns with decimals of precision 9, 18 and 38, and one row is entirely null,
 * so nulls and several decimal widths are covered. The test ends by checking
 * DecimalUtils.bytesForDecimalPrecision on both sides of each width boundary.
 */
package com.nortevik.photon

import java.math.BigDecimal

import scala.collection.JavaConverters._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.memory.MemoryMode
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.CatalystTypeConverters
import org.apache.spark.sql.execution.vectorized.ColumnVectorUtils
import org.apache.spark.sql.types._

/** The payload of Photon broadcasts: columnar batches encoded to bytes and decoded back. */
class SerializableColumnarBatchSuite {

  @Test
  def aBatchOfNestedAndDecimalColumnsComesBackAsItWas(): Unit = {
    val schema = new StructType().add("i", IntegerType).add("s", StringType)
      .add("a", ArrayType(IntegerType)).add("st", new StructType().add("l", LongType))
      .add("d4", DecimalType(9, 2)).add("d8", DecimalType(18, 2)).add("d16", DecimalType(38, 2))
    val rows = Seq(
      Row(1, "one", Seq(1, 2), Row(10L), new BigDecimal("1.25"), new BigDecimal("12345678901.25"),
        new BigDecimal("123456789012345678901234567.25")),
      Row(null, null, null, null, null, null, null),
      Row(3, "three", Seq(), Row(30L), new BigDecimal("-3.50"), new BigDecimal("-3.50"),
        new BigDecimal("-3.50")))
    // The batch is built on heap from the Rows and closed right after encoding, before any
    // decoding starts.
    val batch = ColumnVectorUtils.toBatch(schema, MemoryMode.ON_HEAP, rows.iterator.asJava)
    val encoded = SerializableColumnarBatch.encode(batch)
    batch.close()

    // decodingIterator takes an array of encoded batches; one batch in means one next() and then
    // hasNext is false.
    val decoded = SerializableColumnarBatch.decodingIterator(Array(encoded), schema)
    // Turns internal values such as UTF8String and Decimal back into external ones, so the decoded
    // rows compare equal to the input Rows.
    val toRow = CatalystTypeConverters.createToScalaConverter(schema)
    assertEquals(rows, decoded.next().rowIterator().asScala.map(toRow).toList)
    assertFalse(decoded.hasNext)
    decoded.close()
    // The widths of the decimals in native memory follow their precision.
    assertEquals(Seq(4, 8, 8, 16), Seq(9, 10, 18, 19).map(DecimalUtils.bytesForDecimalPrecision))
  }
}
