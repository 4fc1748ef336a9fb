/*
 * Holds two boolean switches set once at construction, which VectorizedFieldReader.getReader reads
 * when it builds readers for primitive columns.
 */
package com.nortevik.sql.io.parquet;

public class ParquetReaderConfiguration {
  private boolean nativeReaderEnabled;
  private boolean nativeDictionaryEnabled;

  public ParquetReaderConfiguration(boolean nativeReaderEnabled,
                                    boolean nativeDictionaryEnabled) {
    this.nativeReaderEnabled = nativeReaderEnabled;
    this.nativeDictionaryEnabled = nativeDictionaryEnabled;
  }

  /**
   * True selects NativeColumnReader over VectorizedColumnReader for primitive columns.
   */
  public boolean nativeReaderEnabled() {
    return nativeReaderEnabled;
  }

  public boolean nativeDictionaryEnabled() {
    return  nativeDictionaryEnabled;
  }
}
