package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.values.plain.PlainValuesReader;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for floats.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeFloatDictionary extends NativeDictionary {
  public NativeFloatDictionary(DictionaryPage dictionaryPage)
      throws IOException {
    super(dictionaryPage, 4);
    try {
      PlainValuesReader.FloatPlainValuesReader floatReader =
        new PlainValuesReader.FloatPlainValuesReader();
      initializeReader(dictionaryPage, floatReader);
      for (int i = 0; i < numElements; i++) {
        Platform.putFloat(null, getElementAddress(i), floatReader.readFloat());
      }
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  @Override
  public float decodeToFloat(int id) {
    return Platform.getFloat(null, getElementAddress(id));
  }
}
