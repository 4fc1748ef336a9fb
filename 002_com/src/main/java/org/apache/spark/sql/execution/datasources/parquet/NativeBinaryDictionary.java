package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.bytes.BytesUtils;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.io.api.Binary;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for strings.
 *
 * This class stores string dictionary in following structure:
 * ------------------------
 * | string length        |
 * ------------------------
 * | string start address |
 * ------------------------
 * where the length part and the address part occupy 8 bytes each.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeBinaryDictionary extends NativeDictionary {
  private static final int SIZEOF_VAR_LEN_VAL = 16;
  private byte[] cachedBinaryBytes = null;
  private long stringDataPtr = 0;

  public NativeBinaryDictionary(DictionaryPage dictionaryPage)
      throws IOException {
    super(dictionaryPage, SIZEOF_VAR_LEN_VAL);
    try {
      byte[] bytes = dictionaryPage.getBytes().toByteArray();
      stringDataPtr = Platform.allocateMemory(bytes.length);
      Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET, null,
        stringDataPtr, bytes.length);

      int offset = 0;
      for (int i = 0; i < numElements; ++i) {
        long elementPtr = getElementAddress(i);
        int lengthOfStr = BytesUtils.readIntLittleEndian(bytes, offset);
        if (lengthOfStr < 0 || lengthOfStr > bytes.length - offset - 4) {
          throw new IOException("BINARY value has invalid length " + lengthOfStr +
            ", remaining dictionary page size=" + (bytes.length - offset - 4));
        }
        // Write length and address.
        Platform.putLong(null, elementPtr, lengthOfStr);
        offset += 4;
        Platform.putLong(null, elementPtr + 8, stringDataPtr + offset);
        offset += lengthOfStr;
      }
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  @Override
  public void close() {
    super.close();
    if (stringDataPtr != 0) {
      Platform.freeMemory(stringDataPtr);
      stringDataPtr = 0;
    }
  }

  @Override
  public Binary decodeToBinary(int index) {
    long elemPtr = getElementAddress(index);
    int length = (int) Platform.getLong(null, elemPtr);
    long stringPtr = Platform.getLong(null, elemPtr + 8);
    if (cachedBinaryBytes == null || cachedBinaryBytes.length < length) {
      cachedBinaryBytes = new byte[length];
    }
    Platform.copyMemory(null, stringPtr,
    cachedBinaryBytes, Platform.BYTE_ARRAY_OFFSET, length);

    return Binary.fromReusedByteArray(cachedBinaryBytes, 0, length);
  }
}
