package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.values.plain.PlainValuesReader;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for
 * int32 and int64 decimals.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeIntDictionary extends NativeDictionary {
  public NativeIntDictionary(DictionaryPage dictionaryPage, boolean isLong)
      throws IOException {
        super(dictionaryPage, 4);
        try {
      PlainValuesReader reader;
      if (isLong) {
        reader = new PlainValuesReader.LongPlainValuesReader();
      } else {
        reader = new PlainValuesReader.IntegerPlainValuesReader();
      }
      initializeReader(dictionaryPage, reader);
      for (int i = 0; i < numElements; i++) {
        if (isLong) {
          Platform.putInt(null, getElementAddress(i), (int) reader.readLong());
        } else {
          Platform.putInt(null, getElementAddress(i), reader.readInteger());
        }
      }
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  @Override
  public int decodeToInt(int id) {
    return Platform.getInt(null, getElementAddress(id));
  }
}
