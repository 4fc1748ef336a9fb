package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.io.api.Binary;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for
 * int96 timestamp.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeInt96TimestampDictionary extends NativeDictionary {
  private final int TIMESTAMP_SIZE = 12;

  public NativeInt96TimestampDictionary(DictionaryPage dictionaryPage)
      throws IOException {
    super(dictionaryPage, 8);
    try {
      byte[] bytes = dictionaryPage.getBytes().toByteArray();

      for (int i = 0; i < numElements; ++i) {
        // Convert the 12-byte value and write the timestamp.
        long timeStampValue =
          ParquetRowConverter.binaryToSQLTimestamp(Binary.fromConstantByteArray(bytes,
            i * TIMESTAMP_SIZE, TIMESTAMP_SIZE));
        Platform.putLong(null, getElementAddress(i), timeStampValue);
      }
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  @Override
  public long decodeToLong(int id) {
    return Platform.getLong(null, getElementAddress(id));
  }
}
