// Stand-in for the private Parquet fork, which added the setting
// "parquet.read.skip-getfilestatus.enabled" (reuse the caller's file status instead of asking the
// file system) with its default to ParquetInputFormat. Stock Parquet always asks, so the default
// is off.
package org.apache.parquet.hadoop;

public final class ParquetInputFormatEdge {

  private ParquetInputFormatEdge() {
  }

  public static final boolean DEFAULT_PARQUET_READER_SKIP_GET_STATUS = false;
}
