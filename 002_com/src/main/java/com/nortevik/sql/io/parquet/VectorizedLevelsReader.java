/*
 * Gives indexed definition and repetition levels that readCounts and readNulls scan from 0 up to
 * size().
 */
package com.nortevik.sql.io.parquet;

public interface VectorizedLevelsReader {
  int maxDefinition();
  int maxRepetition();
  int getDefinition(int idx);
  int getRepetition(int idx);
  int size();
}
