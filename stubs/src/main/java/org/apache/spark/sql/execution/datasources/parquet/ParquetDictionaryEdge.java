// Stand-in for the member that the private Spark fork added to ParquetDictionary: the Parquet
// dictionary it wraps. Java callers reach it as a static call.
package org.apache.spark.sql.execution.datasources.parquet;

import java.lang.reflect.Field;

import org.apache.parquet.column.Dictionary;

public final class ParquetDictionaryEdge {

  private ParquetDictionaryEdge() {
  }

  public static Dictionary getDictionary(ParquetDictionary dictionary) {
    try {
      Field field = ParquetDictionary.class.getDeclaredField("dictionary");
      field.setAccessible(true);
      return (Dictionary) field.get(dictionary);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("ParquetDictionary has no field dictionary", e);
    }
  }
}
