package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.values.plain.PlainValuesReader;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for longs.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeLongDictionary extends NativeDictionary {
  public NativeLongDictionary(DictionaryPage dictionaryPage)
      throws IOException {
    super(dictionaryPage, 8);
    try {
      PlainValuesReader.LongPlainValuesReader longReader =
        new PlainValuesReader.LongPlainValuesReader();
      initializeReader(dictionaryPage, longReader);
      for (int i = 0; i < numElements; i++) {
        Platform.putLong(null, getElementAddress(i), longReader.readLong());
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
