package com.nortevik.sql.io.parquet

import org.apache.parquet.schema.LogicalTypeAnnotation
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.types.{DataTypes, DecimalType}

/**
 * The conversion that the native column reader asks its library for, by Parquet physical type
 * and the Spark type read. The library itself (libparquet-cpp) is not here, so the decoding is
 * not.
 */
class NativeColumnReaderSuite {

  import NativeColumnReader.Conversion

  @Test
  def int32IsCopiedIntoIntegerColumns(): Unit = {
    assertEquals(Conversion.COPY, Conversion.get(DataTypes.IntegerType, PrimitiveTypeName.INT32,
      null))
  }

  @Test
  def onlyUnsignedInt32WidensToLong(): Unit = {
    assertEquals(Conversion.INVALID, Conversion.get(DataTypes.LongType, PrimitiveTypeName.INT32,
      null))
    assertEquals(Conversion.INT_TO_LONG, Conversion.get(DataTypes.LongType,
      PrimitiveTypeName.INT32, LogicalTypeAnnotation.intType(32, false)))
  }

  @Test
  def binaryDecimalsAreNarrowedByPrecision(): Unit = {
    assertEquals(Conversion.VAR_TO_INT, Conversion.get(DecimalType(9, 2), PrimitiveTypeName.BINARY,
      null))
    assertEquals(Conversion.VAR_TO_LONG, Conversion.get(DecimalType(18, 2),
      PrimitiveTypeName.BINARY, null))
    assertEquals(Conversion.VAR, Conversion.get(DecimalType(30, 2), PrimitiveTypeName.BINARY,
      null))
  }
}
