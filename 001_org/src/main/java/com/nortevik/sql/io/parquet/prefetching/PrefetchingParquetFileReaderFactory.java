/*
 * Takes file splits, a required schema, a filter predicate factory and a configuration, and
 * declares getNextFileReader returning a PrefetchingParquetFileReader. The constructor, that
 * method and close all throw UnsupportedOperationException, so no instance can be created.
 */
package com.nortevik.sql.io.parquet.prefetching;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.spark.sql.execution.datasources.parquet.ParquetFilterPredicateFactory;
import org.apache.spark.sql.types.StructType;

public class PrefetchingParquetFileReaderFactory implements AutoCloseable {
  public PrefetchingParquetFileReaderFactory(
      List<FileSplit> inputSplits,
      StructType requiredSchema,
      ParquetFilterPredicateFactory filterPredicateBuilder,
      Configuration configuration) {
    throw new UnsupportedOperationException();
  }

  public PrefetchingParquetFileReader getNextFileReader() {
    throw new UnsupportedOperationException();
  }

  /**
   * The type can appear in try-with-resources, but construction already throws, so close is never
   * reached.
   */
  @Override
  public void close() {
    throw new UnsupportedOperationException();
  }
}
