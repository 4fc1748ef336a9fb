package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.bytes.ByteBufferInputStream;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.values.dictionary.PlainValuesDictionary;
import org.apache.parquet.column.values.plain.PlainValuesReader;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory.
 *
 * This class stores the dictionary in following structure:
 * ------------------------
 * | Value 1 | Value 2 | ...
 * ------------------------
 * where each value occupies a fixed number of bytes
 * (for example 8 bytes for long values).
 *
 * The type mapping is defined as follows:
 * INT32 -> int, INT64 -> long, FLOAT -> float, DOUBLE -> double,
 * INT96 -> long, FIXED_LEN_BYTE_ARR -> byte array.
 */
public abstract class NativeDictionary extends PlainValuesDictionary implements AutoCloseable {
  final int numElements;
  /**
   * The number of bytes for encoding an element value.
   */
  private final int elementSize;
  private long dictionaryPtr;

  NativeDictionary(DictionaryPage page, int elementSize) throws IOException {
    super(page);
    this.numElements = page.getDictionarySize();
    this.elementSize = elementSize;
    dictionaryPtr = Platform.allocateMemory(this.numElements * this.elementSize);
  }

  /**
   * Warn: called before the constructor is done!
   */
  final void initializeReader(DictionaryPage page, PlainValuesReader plainValuesReader) throws IOException {
    ByteBufferInputStream in = page.getBytes().toInputStream();
    plainValuesReader.initFromPage(numElements, in);
  }

  final long getElementAddress(int i) {
    assert(dictionaryPtr != 0);
    assert(i >= 0 && i < numElements);
    return dictionaryPtr + i * elementSize;
  }

  @Override
  public void close() {
    if (dictionaryPtr != 0) {
      Platform.freeMemory(dictionaryPtr);
      dictionaryPtr = 0;
    }
  }

  /**
   * As we are using dictionary IDs to represent actual value directly,
   * the maximum value of dictionary ID is the number of values in dictionary minus one.
   */
  @Override
  public final int getMaxId() {
    return numElements - 1;
  }

  public final int getElementSize() {
    return elementSize;
  }

  public final long getDictionaryPtr() throws IllegalStateException {
    if (dictionaryPtr == 0 && numElements > 0) {
      throw new IllegalStateException("The dictionary is not initialized.");
    }
    return dictionaryPtr;
  }

  public static NativeDictionary create(
      ColumnDescriptor descriptor,
      LogicalTypeAnnotation parquetLogicalType,
      DictionaryPage page) throws IOException {
    PrimitiveType primitiveType = descriptor.getPrimitiveType();
    PrimitiveType.PrimitiveTypeName typeName = primitiveType.getPrimitiveTypeName();
    switch (typeName) {
      case FLOAT:
        return new NativeFloatDictionary(page);
      case DOUBLE:
        return new NativeDoubleDictionary(page);
      case INT32:
        return new NativeIntDictionary(page, false);
      case INT64:
        if (com.nortevik.sql.io.parquet.VectorizedColumnReader.isTimestampTypeMatched(parquetLogicalType,
            LogicalTypeAnnotation.TimeUnit.MILLIS)) {
          return new NativeInt64TimestampDictionary(page);
        }
        if ((primitiveType.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) &&
                ((LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) primitiveType.getLogicalTypeAnnotation()).getPrecision() <=
                        Decimal.MAX_INT_DIGITS()) {
          return new NativeIntDictionary(page, true);
        }
        return new NativeLongDictionary(page);
      case INT96:
        return new NativeInt96TimestampDictionary(page);
      case FIXED_LEN_BYTE_ARRAY:
        if (primitiveType.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) {
          return new NativeDecimalFixedLengthByteArrayDictionary(page, descriptor.getPrimitiveType());
        }
        return new NativeFixedLengthByteArrayDictionary(page, descriptor.getPrimitiveType());
      case BINARY:
        if (parquetLogicalType instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) {
          return new NativeDecimalBinaryDictionary(page, descriptor.getPrimitiveType());
        }
        return new NativeBinaryDictionary(page);
      default:
        throw new IllegalArgumentException(
            "Native dictionary not supported for type: " + typeName);
    }
  }
}
