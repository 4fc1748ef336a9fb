package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.parquet.CachingPageReadStore;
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
 * The pages of one row group: a column read from the cache comes from its cache entry, a column
 * loaded into the cache is read from the prefetched bytes and written into its entry, and a column
 * read directly comes from the prefetched bytes alone.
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
      CompressionCodecFactory codecFactory) throws IOException {
    this.rowGroup = rowGroup;
    this.selectedColumns = selectedColumns;
    this.columnChunkReaders = columnChunkReaders;
    this.codecFactory = codecFactory;
    // The cache writers must run before a column is loaded into the cache.
    CachingPageReadStore.startWriters();
  }

  @Override
  public PageReader getPageReader(ColumnDescriptor descriptor) {
    ColumnPath path = ColumnPath.get(descriptor.getPath());
    try {
      switch (rowGroup.getReadMode(path)) {
        case READ_FROM_CACHE:
          return rowGroup.getCacheColumn(path).getPageReader(codecFactory);
        case LOAD_INTO_CACHE:
          return rowGroup.getCacheColumn(path).getPageReader(codecFactory, prefetched(path));
        case READ_DIRECTLY:
          return prefetched(path);
        default:
          throw new IllegalArgumentException(
              descriptor + " is not in the store: " + selectedColumns.keySet() + " "
                  + getRowCount());
      }
    } catch (IOException e) {
      // PageReadStore.getPageReader declares no checked exception, so the IOException is wrapped.
      throw new RuntimeException("prefetched page reader failed", e);
    }
  }

  private PageReader prefetched(ColumnPath path) throws IOException {
    return columnChunkReaders.get(selectedColumns.get(path)).createPageReader();
  }

  @Override
  public long getRowCount() {
    return rowGroup.getRowCount();
  }

  @Override
  public Optional<Long> getRowIndexOffset() {
    return Optional.of(rowGroup.getBlock().getRowIndexOffset());
  }
}
