/*
 * Gives Parquet's column readers one PageReader per column of a row group, picking its source from
 * the read mode that the row group holds for that column's path. Prefetched readers are found in
 * two steps: the path gives a selected descriptor, and the descriptor gives its chunk reader. The
 * row count and row index offset come straight from the row group.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.parquet.PreparedParquetRowGroup;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.compression.CompressionCodecFactory;
import org.apache.parquet.hadoop.metadata.ColumnPath;

/**
 * The pages of one row group: each column is read from the cache, from its prefetched bytes while
 * they are loaded into the cache, or from its prefetched bytes alone, as its read mode says.
 */
class PrefetchedPageReadStore implements PageReadStore {
  private final PreparedParquetRowGroup rowGroup;
  private final Map<ColumnPath, ColumnDescriptor> selectedColumns;
  private final Map<ColumnDescriptor, PrefetchedColumnChunkReader> columnChunkReaders;
  private final CompressionCodecFactory codecFactory;

  PrefetchedPageReadStore(
      PreparedParquetRowGroup rowGroup,
      Map<ColumnPath, ColumnDescriptor> selectedColumns,
      Map<ColumnDescriptor, PrefetchedColumnChunkReader> columnChunkReaders,
      CompressionCodecFactory codecFactory) {
    this.rowGroup = rowGroup;
    this.selectedColumns = selectedColumns;
    this.columnChunkReaders = columnChunkReaders;
    this.codecFactory = codecFactory;
  }

  @Override
  public PageReader getPageReader(ColumnDescriptor descriptor) {
    ColumnPath path = ColumnPath.get(descriptor.getPath());
    try {
      // Any mode other than the two cache modes falls to the default branch and reads only the
      // prefetched bytes.
      switch (rowGroup.getReadMode(path)) {
        case READ_FROM_CACHE:
          return rowGroup.getCacheColumn(path).getPageReader(codecFactory);
        case LOAD_INTO_CACHE:
          // The cache column gets the prefetched reader as the source of the bytes it loads.
          return rowGroup.getCacheColumn(path).getPageReader(
              codecFactory, prefetchedPageReader(path));
        default:
          return prefetchedPageReader(path);
      }
    } catch (IOException e) {
      // PageReadStore.getPageReader declares no checked exception, so I/O failures are rethrown
      // unchecked, with the column path in the message.
      throw new RuntimeException("reading the prefetched pages of " + path + " failed", e);
    }
  }

  private PageReader prefetchedPageReader(ColumnPath path) throws IOException {
    // A column that has no prefetched chunk reader in these maps leaves reader null and fails
    // below, rather than with a bare NullPointerException later.
    PrefetchedColumnChunkReader reader = columnChunkReaders.get(selectedColumns.get(path));
    if (reader == null) {
      throw new IllegalStateException("Column chunk " + path + " was not prefetched");
    }
    return reader.createPageReader();
  }

  @Override
  public long getRowCount() {
    return rowGroup.getRowCount();
  }

  @Override
  public Optional<Long> getRowIndexOffset() {
    // Always present: the offset comes from the row group's block metadata.
    return Optional.of(rowGroup.getBlock().getRowIndexOffset());
  }
}
