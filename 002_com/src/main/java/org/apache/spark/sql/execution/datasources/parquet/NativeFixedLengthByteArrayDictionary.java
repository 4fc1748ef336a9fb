/*
 * Copies a FIXED_LEN_BYTE_ARRAY dictionary page into one off-heap block, where each value keeps
 * its declared length, and returns each value as a Binary backed by a reused heap array. The slot
 * width comes from the column's type length. The page is checked for enough bytes before any copy.
 * If any step throws, the native block is freed before the exception goes on.
 */
package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for
 * fixed length binary dictionary.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeFixedLengthByteArrayDictionary extends NativeDictionary {
  private byte[] cachedBinaryBytes = null;

  public NativeFixedLengthByteArrayDictionary(
      DictionaryPage dictionaryPage,
      PrimitiveType parquetType) throws IOException {

    super(dictionaryPage, parquetType.getTypeLength());
    try {
      byte[] bytes = dictionaryPage.getBytes().toByteArray();
      int elementSize = getElementSize();
      int typeLength = parquetType.getTypeLength();
      if (typeLength > elementSize) {
        throw new IOException(
          "Dictionary has has array element size (" + typeLength +
          ") greater than native dictionary element size (" + elementSize + ")."
        );
      }
      // The long cast keeps the product from overflowing int; for example, 1000 values of 16 bytes
      // need a page of at least 16000 bytes.
      if (typeLength < 0 || (long) typeLength * numElements > bytes.length) {
        throw new IOException(
          "Dictionary page has " + bytes.length + " bytes, which is too small for " +
          numElements + " values of " + typeLength + " bytes."
        );
      }
      if (typeLength == elementSize) {
        // The page stores values back to back with no prefixes, so when the widths match it
        // already has the in-memory layout and one bulk copy is enough.
        Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET, null, getDictionaryPtr(),
                elementSize * numElements);
      } else {
        int offset = 0;
        for (int i = 0; i < numElements; ++i) {
          long elemPtr = getElementAddress(i);
          byte signByte = bytes[offset];
          Platform.setMemory(elemPtr, signByte >= 0 ? (byte) 0 : (byte) -1, elementSize);
          Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET + offset, null,
                  elemPtr + elementSize - typeLength, typeLength);
          offset += typeLength;
        }
      }
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  @Override
  public Binary decodeToBinary(int index) {
    long elemPtr = getElementAddress(index);
    // We reuse the same array, its length is the native element size.
    int elementSize = getElementSize();
    // Allocated on the first decode and reused by every later one.
    if (cachedBinaryBytes == null) {
      cachedBinaryBytes = new byte[elementSize];
    }
    // Load the value
    Platform.copyMemory(null, elemPtr, cachedBinaryBytes, Platform.BYTE_ARRAY_OFFSET,
      elementSize);
    // The Binary wraps that shared array, so its contents change on the next decodeToBinary call.
    return Binary.fromConstantByteArray(cachedBinaryBytes, 0, elementSize);
  }
}
