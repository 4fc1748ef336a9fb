/*
 * Implements ParquetFileReaderInterface with a constructor, four reader and count methods, three
 * accessors and two static readFooter overloads. Every one of them except close throws
 * UnsupportedOperationException when called. Because the constructor itself throws, no instance
 * can be created, including through a subclass, which must call it.
 */
package com.nortevik.sql.io.parquet;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

public class CachingParquetFileReader implements ParquetFileReaderInterface {
  /**
   * The arguments are not stored, because the body throws before any state is set.
   */
  public CachingParquetFileReader(Configuration configuration,
                                  ParquetMetadata footerWrapper, Path filePath,
                                  List<BlockMetaData> offsetFilteredRowGroups,
                                  List<ColumnDescriptor> accumulatedColumnDescriptor, FileStatsContainer fileStats)
          throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageReadStore readNextRowGroup() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageReadStore readNextFilteredRowGroup() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getRecordCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getFilteredRecordCount() {
    throw new UnsupportedOperationException();
  }

  /**
   * This is the only member here that returns normally. It holds no state and releases nothing, so
   * calling it any number of times has no effect.
   */
  @Override
  public void close() throws IOException {}

  /**
   * The two overloads differ only by the extra FileStatsContainer argument. Both throw
   * UnsupportedOperationException before touching the file, whatever filter is passed.
   */
  public static ParquetFooterWrapper readFooter(Configuration conf, Path file,
                                                ParquetMetadataConverter.MetadataFilter filter) throws IOException {
    throw new UnsupportedOperationException();
  }

  public static ParquetFooterWrapper readFooter(Configuration conf, Path file,
                                                ParquetMetadataConverter.MetadataFilter filter,
                                                FileStatsContainer countStatsContainer)
          throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The row-group and footer accessors also throw, so callers cannot use them to inspect a file's
   * layout.
   */
  @Override
  public List<BlockMetaData> getRowGroups() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ParquetMetadata getFooter() {
    throw new UnsupportedOperationException();
  }

  @Override
  public BlockMetaData getCurrentRowGroup() {
    throw new UnsupportedOperationException();
  }
}
