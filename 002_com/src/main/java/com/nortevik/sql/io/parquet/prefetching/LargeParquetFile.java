/*
 * Represents a Parquet file that is read through a PrefetchingParquetFileReader built from an
 * already-read footer, instead of being held whole in memory. The constructor first stores the
 * shared state in ParquetFile and then creates the reader. queueFetches and getReader both act on
 * that one reader.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.RowIndexFilterProvider;
import com.nortevik.sql.io.parquet.FileStatsContainer;
import com.nortevik.sql.io.parquet.Footer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.ParquetReadOptions;
import org.apache.spark.sql.execution.datasources.parquet.ParquetFilterPredicateFactory;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.memory.MemoryAllocator;
import org.apache.spark.util.JavaFrameProfiler;

/**
 * A ParquetFile which is assumed to be large enough that it should not
 * be cached in its entirety.
 */
class LargeParquetFile extends ParquetFile {
  LargeParquetFile(
      final Path filePath,
      final FileSystem fileSystem,
      final FileStatsContainer fileStatsContainer,
      Footer footer,
      final StructType requestedFields,
      final ParquetFilterPredicateFactory filterFactory,
      final ParquetReadOptions readOptions,
      final Configuration configuration,
      final FileStatus fileStatus,
      final RowIndexFilterProvider rowIdxGen,
      final ParquetPrefetchQueue queue,
      MemoryAllocator allocator) throws IOException {
    super(
        filePath,
        fileSystem,
        fileStatsContainer,
        requestedFields,
        filterFactory,
        readOptions,
        configuration,
        fileStatus,
        rowIdxGen,
        queue,
        allocator);

    // The reader is built from this file, the footer and the allocator, and its creation is timed
    // by JavaFrameProfiler. It is stored in the inherited fileReader field, so ParquetFile.close
    // closes it.
    fileReader = JavaFrameProfiler.record("Parquet", "LargeParquetFile.PrefetchingParquetFileReader",
            () -> new PrefetchingParquetFileReader(
                    this,
                    footer,
                    allocator,
                    null));
  }

  @Override
  public void queueFetches(final ParquetPrefetchQueue queue) {
    // The queue argument is not used; the call goes straight to the reader, which was built from
    // this file and so can reach the queue stored by the constructor.
    fileReader.queueFetches();
  }

  @Override
  public PrefetchingParquetFileReader getReader() {
    // Returns the same reader on every call, or null once close has run.
    return fileReader;
  }
}
