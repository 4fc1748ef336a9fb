package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.values.plain.PlainValuesReader;
import org.apache.spark.unsafe.Platform;

/**
 * An implementation of Parquet's Dictionary that keeps the dictionary off-heap memory for
 * doubles.
 *
 * This class wraps methods in PlainValueDictionary to add off-heap support.
 */
public class NativeDoubleDictionary extends NativeDictionary {
  public NativeDoubleDictionary(DictionaryPage dictionaryPage)
      throws IOException {
    super(dictionaryPage, 8);
    try {
      PlainValuesReader.DoublePlainValuesReader doubleReader =
        new PlainValuesReader.DoublePlainValuesReader();
      initializeReader(dictionaryPage, doubleReader);
      for (int i = 0; i < numElements; i++) {
        Platform.putDouble(null, getElementAddress(i), doubleReader.readDouble());
      }
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  @Override
  public double decodeToDouble(int id) {
    return Platform.getDouble(null, getElementAddress(id));
  }
}
