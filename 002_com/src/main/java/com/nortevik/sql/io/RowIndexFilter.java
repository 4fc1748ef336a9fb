/*
 * Declares a filter that writes a value for each of length rows from start into a column vector,
 * with keep as 0 and drop as 1.
 */
package com.nortevik.sql.io;

import org.apache.spark.sql.execution.vectorized.WritableColumnVector;

public interface RowIndexFilter {
  byte KEEP_ROW_VALUE = 0;
  byte DROP_ROW_VALUE = 1;

  void materializeIntoVector(long start, long length, WritableColumnVector toColumn);
}
