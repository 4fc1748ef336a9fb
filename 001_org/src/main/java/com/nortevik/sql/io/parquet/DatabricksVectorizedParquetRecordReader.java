/*
 * Extends Spark's VectorizedParquetRecordReader, passing the time zone, both rebase modes, the
 * off-heap flag and the batch capacity straight to the parent. It keeps a
 * ParquetReaderConfiguration for subclasses, since that field is protected.
 */
package com.nortevik.sql.io.parquet;

import com.nortevik.sql.io.RowIndexFilter;

import java.time.ZoneId;

import org.apache.spark.sql.execution.datasources.parquet.VectorizedParquetRecordReader;

public class DatabricksVectorizedParquetRecordReader extends VectorizedParquetRecordReader {

  /**
   * These nested holder classes only carry fixed column-name strings and have no other members.
   */
  public static class RowIndexGenerator {
    public static String ROW_INDEX_COLUMN_NAME = "_databricks_internal_edge_computed_column_row_index";
  }
  public static class SkipRowGenerator {
    public static String SKIP_COLUMN_NAME = "_databricks_internal_edge_computed_column_skip_row";
  }

  protected ParquetReaderConfiguration config;
  /**
   * The constructor never sets this field, so it stays null until code outside assigns it.
   */
  public RowIndexFilter rowIndexFilter;

  public DatabricksVectorizedParquetRecordReader(ZoneId convertTz,
                                  String datetimeRebaseModeInRead,
                                  String int96RebaseModeInRead,
                                  boolean useOffHeap,
                                  int capacity,
                                  ParquetReaderConfiguration config) {
    super(convertTz, datetimeRebaseModeInRead, int96RebaseModeInRead, useOffHeap, capacity);
    this.config = config;
  }

}
